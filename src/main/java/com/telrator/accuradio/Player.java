/*
 * Runs the now-playing screen for one channel. It passes the channel extras to the playback
 * service it starts, then drives the screen from local broadcasts: song metadata, paused state,
 * cover art, banner ads and playlist failure. Its buttons send skip, pause and resume command
 * broadcasts back. Fields such as SONGTITLE, SONGART, TID, arPAUSED and isPlayingAdswizz are
 * written by the receiver and read by updateMeta, the ban and rate dialogs and the menu.
 * buildNewPlayer must run after setContentView, because it looks up views. Favorite status and
 * stored ratings are fetched with AsyncTasks, and bans, ratings and favorite changes are posted
 * through GenericPostRequest.
 */
package com.telrator.accuradio;

import com.bumptech.glide.Glide;
import com.telrator.accuradio.ui.NavigatorActivity;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.core.view.MenuItemCompat;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.ShareActionProvider;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.URL;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

public class Player extends AppCompatActivity {
	public static final String BIG_PIC_NOTIFICATION = "com.telrator.accuradio.playercommand.BIG_PIC_NOTIFICATION";
	/**
	 * Broadcast the receiver handles for new song data; its extras title, artist, album, art,
	 * buyalbum, tid, aid and paused are copied into the fields below.
	 */
	public static final String ACTION_UPDATE = "com.example.android.supportv4.UPDATE";
	public static final String ACTION_STARTED = "com.example.android.supportv4.STARTED";
	/**
	 * Broadcast that opens an error dialog, which returns the user to the navigator screen.
	 */
	public static final String PLAYLIST_FAIL ="com.example.android.supportv4.PLAYLIST_FAIL";
	public static final String ACTION_STOPPED = "com.example.android.supportv4.STOPPED";
	/**
	 * Broadcast for a cover that is ready; its optional coverURL extra is used only while SONGART
	 * is still empty.
	 */
	public static final String COVER_DOWNLOADED = "com.telrator.accuradio.playercommand.COVER_DOWNLOADED";
	/**
	 * Broadcast for a banner ad; it carries the ASboxImage image URL and the ASboxLink target
	 * opened on tap.
	 */
	public static final String ADSWIZZ_UPDATE = "com.telrator.accuradio.playercommand.ADSWIZZ";
	/**
	 * Sent by this activity when the banner ad is tapped, just before the link is opened.
	 */
	public static final String ADSWIZZ_CLICK = "com.telrator.accuradio.com.playercommand.ADSWIZZ_CLICK";
	public static final String NO_COVER_FOUND = "com.telrator.accuradio.playercommand.NO_COVER_FOUND";
	/**
	 * True while a banner ad is shown; the cover and no-cover broadcasts reset it, and updateMeta
	 * checks it so the art spinner stays hidden behind the banner.
	 */
	public Boolean isPlayingAdswizz = false;
	private ShareActionProvider mShareActionProvider;
	/**
	 * Outbound command broadcasts sent by the skip, ban, pause and resume handlers.
	 */
	public static final String SKIP_PLAYBACK = "com.telrator.accuradio.playercommand.SKIP_PLAYBACK";
	public static final String STOP_PLAYBACK = "com.telrator.accuradio.playercommand.STOP_PLAYBACK";
	public static final String RESUME_PLAYBACK = "com.telrator.accuradio.playercommand.RESUME_PLAYBACK";
	static String BLURRED_REQUEST = "com.telrator.accuradio.blur.image.please";
	/**
	 * Paused flag from the last ACTION_UPDATE; updateMeta uses it to choose between the pause and
	 * resume buttons and to enable or disable skip.
	 */
	Boolean arPAUSED = false;
	/**
	 * Kept so anonymous listeners can build dialogs on, and finish, this activity.
	 */
	Activity activity = this;
	AdView adView = null;
	ImageButton skipButton = null;
	ImageButton pauseButton = null;
	ImageButton resumeButton = null;
	ImageButton rateButton = null;
	ImageButton banButton = null;
	TextView songTitle = null;
	TextView songArtist = null;
	TextView songAlbum = null;
	MenuItem toggleFavorite = null;
	public LocalBroadcastManager mLocalBroadcastManager;
	/**
	 * Replaced by each ACTION_UPDATE, then used in the ban toast, the rating dialog title and the
	 * share subject.
	 */
	String SONGTITLE = "Loading...";   //set this to Loading
	String SONGALBUM = null;
	String SONGARTIST = null;
	/**
	 * Cover path appended to the cover base URL. The value "loading" makes updateMeta hide the art
	 * and the controls while a new song is being prepared.
	 */
	String SONGART = "";
	String SONGREFLECTIONART = "";
	/**
	 * Holds the "LOADING" sentinel until the first update; ban and rate do nothing while it is
	 * unchanged.
	 */
	String TID = "LOADING";
	String AID = "LOADING";
	String USERID = null;
	/**
	 * Opened by the buy menu item; every ACTION_UPDATE overwrites it with its buyalbum extra.
	 */
	String BUYALBUM = "http://www.amazon.com/?_encoding=UTF8&camp=1789&creative=390957&linkCode=ur2&tag=YOUR_AFFILIATE_TAG";
	/**
	 * bname and bparam are passed through to the service and choose where up-navigation goes in
	 * onOptionsItemSelected.
	 */
	String bname = null;
	String bparam = null;
	/**
	 * Channel id. onNewIntent and onResume compare against it to detect a channel switch, and it
	 * is sent with favorite, ban and banned-list requests.
	 */
	String oid = null;
	String first_artist = null;
	String name = null;
	/**
	 * Set from the server by updateFavoriteStatus and flipped locally by the favorite menu item.
	 */
	Boolean isChannelFavorite = false;
	ImageView view;
	BroadcastReceiver mReceiver;
	/**
	 * Counts skip taps for this activity instance.
	 */
	float skipCount = 0;
	String AD_UNIT_ID = "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX";

	/**
	 * Alpha values for the skip button in its disabled and enabled looks.
	 */
	float disabledAlpha = .3f;
	float enabledAlpha = 1f;

	/**
	 * Both are recreated on every rate tap. FetchRating writes the stored rating into ratingBar,
	 * and each ACTION_UPDATE dismisses an open rankDialog.
	 */
	RatingBar ratingBar = null;
	Dialog rankDialog = null;

	/**
	 * Service intent from buildNewPlayer; onNewIntent stops it before starting the service for
	 * another channel.
	 */
	Intent arService = null;

	/**
	 * Reads the channel extras, records a screen view, registers the receiver, starts the service,
	 * then wires the buttons. The receiver uses pauseButton and the other buttons assigned later
	 * in this method. LocalBroadcastManager delivers broadcasts asynchronously on the main thread,
	 * so onReceive cannot run before this method returns and those fields are set.
	 */
	public void buildNewPlayer(Intent intent){
	
		name = intent.getStringExtra("name");
		bname = intent.getStringExtra("bname");
		bparam = intent.getStringExtra("bparam");
		oid = intent.getStringExtra("oid");
		first_artist = intent.getStringExtra("first_artist");

		
		setTitle(name);
		
		//Get tracker.
		Tracker t = ((AccuRadioApplication) getApplication()).getDefaultTracker();
		
		// Send a screen view.
		t.send(new HitBuilders.ScreenViewBuilder()
		        .setNewSession()
		        .build());
	
		// The status query is posted to the main looper, so it runs after this method returns; by
		// then USERID, read on the next line, is already filled.
		checkChannelFavorite();
		// Null when no user id is stored; the value goes into the favorite-status and rating
		// queries.
		USERID = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("user_id", null);
		
		songTitle = (TextView) findViewById(R.id.song_title);
		songArtist = (TextView) findViewById(R.id.song_artist);
		songAlbum = (TextView) findViewById(R.id.song_album);

		// Selecting the text views lets a marquee ellipsize setting in the layout scroll long
		// text.
		songTitle.setSelected(true);
		songArtist.setSelected(true);
		songAlbum.setSelected(true);
		songTitle.setText("Loading...");   //set this to Loading

		mLocalBroadcastManager = LocalBroadcastManager.getInstance(this);

		// Seven actions are registered; ADSWIZZ_CLICK and the command actions are only sent from
		// here, never received.
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(ACTION_STARTED);
		intentFilter.addAction(PLAYLIST_FAIL);
		intentFilter.addAction(ACTION_UPDATE);
		intentFilter.addAction(ACTION_STOPPED);
		intentFilter.addAction(COVER_DOWNLOADED);
		intentFilter.addAction(ADSWIZZ_UPDATE);
		intentFilter.addAction(NO_COVER_FOUND);

		// Dispatches on the action string; each branch only touches views and fields on the main
		// thread.
		mReceiver = new BroadcastReceiver() {
			@Override
			// Register for the particular broadcast based on ACTION string
			public void onReceive(Context context, Intent intent) {

				// Playback started, so pause is offered and resume hidden.
				if (intent.getAction().equals(ACTION_STARTED)) {

					pauseButton.setVisibility(View.VISIBLE);
					resumeButton.setVisibility(View.GONE);

				} else if(intent.getAction().equals(NO_COVER_FOUND)){
					// No cover exists: hide the spinner, banner and blurred background, and show
					// the empty-art placeholder in the album view.
					ProgressBar progressBar = (ProgressBar) findViewById(R.id.artLoading);
					progressBar.setVisibility(View.GONE);
					ImageView background = (ImageView) findViewById(R.id.backgroundBlurImage);
					view = (ImageView) findViewById(R.id.albumArt);
					view.setVisibility(View.VISIBLE);
					background.setVisibility(View.GONE);
					isPlayingAdswizz=false;
					if(SONGART==""){
						//if SONGART has no value, set it to the intent value
						SONGART = intent.getStringExtra("coverURL");
					}

					view.setImageResource(R.drawable.emptyart);
					ImageView banner = (ImageView) findViewById(R.id.adsWizzBanner);
                    banner.setVisibility(View.GONE);
				} else if (intent.getAction().equals(COVER_DOWNLOADED)) {
					isPlayingAdswizz=false;
					final ImageView banner = (ImageView) findViewById(R.id.adsWizzBanner);
					banner.setVisibility(View.GONE);
					ProgressBar progressBar = (ProgressBar) findViewById(R.id.artLoading);
					progressBar.setVisibility(View.GONE);
					ImageView background = (ImageView) findViewById(R.id.backgroundBlurImage);
					view = (ImageView) findViewById(R.id.albumArt);
					view.setVisibility(View.VISIBLE);
					background.setVisibility(View.VISIBLE);
					if(SONGART==""){
						//if SONGART has no value, set it to the intent value
						SONGART = intent.getStringExtra("coverURL");
					}

					// Uses the image loader held statically by the service; the URL is the covers
					// base path plus SONGART.
					AccuRadioService.imageLoader.DisplayBlurredImage("http://www.radio-stream.example/static/images/covers300"+SONGART, view,background);
				} else if (intent.getAction().equals(ADSWIZZ_UPDATE)) {
					Log.e("ADSWIZZ","ADSWIZZ_UPDATE called - received in player");
					final String ASboxLink = intent.getStringExtra("ASboxLink");
					String bannerUrl = intent.getStringExtra("ASboxImage");	
					isPlayingAdswizz=true;

					Log.e("ADSWIZZ","BANNER URL: "+bannerUrl);
					ImageView banner = (ImageView) findViewById(R.id.adsWizzBanner);

					// Clears the previous banner so it is not shown while Glide loads the new
					// image.
					banner.setImageDrawable(null);
					Glide.with(context)
							.load(bannerUrl)
							.centerInside()
							.into(banner);

					banner.setVisibility(View.VISIBLE);
					// ASboxLink is captured as a final local, so each listener opens the link from
					// its own broadcast. A new listener replaces the old one on every update.
					banner.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							mLocalBroadcastManager.sendBroadcast(new Intent(ADSWIZZ_CLICK));
							Intent viewIntent = new
									Intent("android.intent.action.VIEW",
									Uri.parse(ASboxLink));
							startActivity(viewIntent);				
						}
					});

					ProgressBar progressBar = (ProgressBar) findViewById(R.id.artLoading);
					progressBar.setVisibility(View.GONE);
				}
				else if (intent.getAction().equals(ACTION_UPDATE)) {

					SONGTITLE = intent.getStringExtra("title");
					SONGARTIST = intent.getStringExtra("artist");
					SONGALBUM = intent.getStringExtra("album");
					SONGART = intent.getStringExtra("art");
					BUYALBUM = intent.getStringExtra("buyalbum");
					TID = intent.getStringExtra("tid");
					AID = intent.getStringExtra("aid");
					arPAUSED = intent.getBooleanExtra("paused", false);
					
					// An open rating dialog would otherwise stay up after the song it names has
					// changed.
					if(rankDialog!=null){
						rankDialog.dismiss();
					}
					
					if (arPAUSED) {
						Log.d("Player", "PAUSED == TRUE");
						pauseButton.setVisibility(View.GONE);
						resumeButton.setVisibility(View.VISIBLE);
						skipButton.setEnabled(false);
						// setAlpha is absent on old platform versions; catching NoSuchMethodError
						// lets them skip the dimming without crashing.
						try{
							skipButton.setAlpha(enabledAlpha);
						}catch(NoSuchMethodError e){
						}
					} else {
						resumeButton.setVisibility(View.GONE);
						pauseButton.setVisibility(View.VISIBLE);
						skipButton.setEnabled(true);
						try{
							skipButton.setAlpha(disabledAlpha);
						}catch(NoSuchMethodError e){
						}
					}

					// Pushes the copied fields to the views and controls.
					updateMeta();

				} else if (intent.getAction().equals(ACTION_STOPPED)) {
					// Playback stopped: switch to the resume button.
					Log.d("PLAYER", "STOPPED == TRUE");
					pauseButton.setVisibility(View.GONE);
					resumeButton.setVisibility(View.VISIBLE);

				} else if (intent.getAction().equals(PLAYLIST_FAIL)) {
					// Playlist failure: modal dialog whose OK button returns to the navigator.
					AlertDialog.Builder builder = new AlertDialog.Builder(activity);
					builder.setMessage("Whoops, there was a problem getting a playlist! Please check your Internet connection and try again. Contact us at support.radio-stream.example if the problem continues.")
							.setTitle("Error");
					builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {

							Intent navigator = new Intent(getApplicationContext(), NavigatorActivity.class);
							// The next two lines tell the new activity to take the
							// user to the root of the existing stack
							navigator.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
							navigator.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							startActivity(navigator);
							// Finishes the player so back navigation does not return to the failed
							// screen.
							activity.finish();
						}
					});

					AlertDialog dialog = builder.create();
					dialog.show();

				}

			}
		};
		// Stays registered until onDestroy unregisters it.
		mLocalBroadcastManager.registerReceiver(mReceiver, intentFilter);

		// The service receives these five keys; onNewIntent and onResume build the same bundle for
		// a new channel.
		Bundle b = new Bundle();
		b.putString("oid", oid);
		b.putString("name", name);
		b.putString("bparam", bparam);
		b.putString("bname", bname);
		b.putString("first_artist", first_artist);	

		arService = new Intent(this, AccuRadioService.class);
		arService.putExtras(b);
		Log.e("PLAYER","STARTING ARSERVICE FROM BUILD PLAYER");
		startService(arService);

		// Skip sends SKIP_PLAYBACK and hides every control. updateMeta shows them again once an
		// update arrives with art other than "loading".
		skipButton = (ImageButton) findViewById(R.id.skipPlayback);
		skipButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				mLocalBroadcastManager.sendBroadcast(new Intent(SKIP_PLAYBACK));

				pauseButton.setVisibility(View.GONE);
				skipButton.setVisibility(View.GONE);
				rateButton.setVisibility(View.GONE);
				resumeButton.setVisibility(View.GONE);
				banButton.setVisibility(View.GONE);
				skipCount += 1;
			}
		});
		// Controls start hidden and appear through updateMeta when the first song is ready.
		skipButton.setVisibility(View.GONE);
		// Resume sends RESUME_PLAYBACK, shows pause and re-enables skip.
		resumeButton = (ImageButton) findViewById(R.id.resumePlayback);
		resumeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				mLocalBroadcastManager.sendBroadcast(new Intent(RESUME_PLAYBACK));
				resumeButton.setVisibility(View.GONE);
				pauseButton.setVisibility(View.VISIBLE);
				skipButton.setEnabled(true);
				try{
					skipButton.setAlpha(enabledAlpha);
				}catch(NoSuchMethodError e){
				}

			}

		});

		if (!arPAUSED) {	
			resumeButton.setVisibility(View.GONE);//if not paused then set to GONE so it doesn't show up by default
			skipButton.setEnabled(true);	
			try{
			skipButton.setAlpha(enabledAlpha);
			}catch(NoSuchMethodError e){
			}
		}

		resumeButton.setVisibility(View.GONE);
		// Pause sends STOP_PLAYBACK, shows resume and disables and dims skip.
		pauseButton = (ImageButton) findViewById(R.id.pausePlayback);
		pauseButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				mLocalBroadcastManager.sendBroadcast(new Intent(STOP_PLAYBACK));
				pauseButton.setVisibility(View.GONE);
				resumeButton.setVisibility(View.VISIBLE);
				skipButton.setEnabled(false);
				try{
				skipButton.setAlpha(disabledAlpha);
				}catch(NoSuchMethodError e){
				}
			}
		

		});
		pauseButton.setVisibility(View.GONE);

		// Ban is ignored until a song id arrives. Otherwise it asks whether to ban the song or the
		// artist, and Cancel does nothing.
		banButton = (ImageButton) findViewById(R.id.banButton);
		banButton.setVisibility(View.GONE);
		banButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!TID.equals("LOADING")) {
					AlertDialog.Builder builder = new AlertDialog.Builder(activity);
					builder.setMessage("What do you want to ban from this channel?")
							.setTitle("Ban artist or song");
					builder.setPositiveButton("Ban song", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {

							// Create a new Handler
					        Handler h = new Handler(Looper.getMainLooper());
							
					        // Call the Runnable interface with a new Runnable method / inner class
					        h.post(new Runnable() {
					        	
					        	// Delegate the action of the Runnable to the Async Task method
					            public void run() {
					            	

									// GenericPostRequest takes the form body first and the URL
									// second, as in every call in this class; a song ban sends
									// o=TID.
									String banSongURL="http://www.radio-stream.example/c/m/json/channel/"+oid+"/remove_track/";
									String postparams="o="+TID;
									new GenericPostRequest(getApplicationContext()).execute(postparams,banSongURL);

					            }
					        });
					        
					        
							// The banned song is being skipped, so the controls hide until the
							// next song is ready.
							pauseButton.setVisibility(View.GONE);
							skipButton.setVisibility(View.GONE);
							rateButton.setVisibility(View.GONE);
							resumeButton.setVisibility(View.GONE);
							banButton.setVisibility(View.GONE);

							LayoutInflater inflater = getLayoutInflater();
							View layout = inflater.inflate(R.layout.toast_layout,
									(ViewGroup) findViewById(R.id.toast_layout_root));
							TextView text = (TextView) layout.findViewById(R.id.text);
							text.setText("You've banned '" + SONGTITLE + "' from this channel");
							Toast toast = new Toast(getApplicationContext());
							toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
							toast.setDuration(Toast.LENGTH_LONG);
							toast.setView(layout);
							toast.show();

							// Skips the current song, then sets the service's static
							// RESET_PLAYLIST flag.
							mLocalBroadcastManager.sendBroadcast(new Intent(SKIP_PLAYBACK));
							AccuRadioService.RESET_PLAYLIST = true;
						}
					});
					builder.setNeutralButton("Ban artist", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {

							// Create a new Handler
					        Handler h = new Handler(Looper.getMainLooper());
							
					        // Call the Runnable interface with a new Runnable method / inner class
					        h.post(new Runnable() {
					        	
					        	// Delegate the action of the Runnable to the Async Task method
					            public void run() {
					            	

									// An artist ban uses a different endpoint, and the track id is
									// sent as t=TID rather than o=TID.
									String banArtistURL="http://www.radio-stream.example/c/m/json/channel/"+oid+"/remove_artist/";
									String postparams="t="+TID;
									new GenericPostRequest(getApplicationContext()).execute(postparams,banArtistURL);

					            }
					        });

							
							pauseButton.setVisibility(View.GONE);
							skipButton.setVisibility(View.GONE);
							rateButton.setVisibility(View.GONE);
							resumeButton.setVisibility(View.GONE);
							banButton.setVisibility(View.GONE);


							LayoutInflater inflater = getLayoutInflater();
							View layout = inflater.inflate(R.layout.toast_layout,
									(ViewGroup) findViewById(R.id.toast_layout_root));
							TextView text = (TextView) layout.findViewById(R.id.text);

							text.setText("You've banned " + SONGARTIST + " from this channel");

							Toast toast = new Toast(getApplicationContext());
							toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
							toast.setDuration(Toast.LENGTH_LONG);
							toast.setView(layout);
							toast.show();

							mLocalBroadcastManager.sendBroadcast(new Intent(SKIP_PLAYBACK));
							AccuRadioService.RESET_PLAYLIST = true;
						}
					});
					builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							// User cancelled the dialog
						}
					});

					AlertDialog dialog = builder.create();
					dialog.show();

				}

			}
		});
		
		
		// Rate opens a dialog showing the stored rating and posts the chosen stars.
		rateButton = (ImageButton) findViewById(R.id.rateSong);
		rateButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				
				// Create a new Handler
		        Handler h = new Handler(Looper.getMainLooper());
				
		        // Call the Runnable interface with a new Runnable method / inner class
		        h.post(new Runnable() {
		        	
		        	// Delegate the action of the Runnable to the Async Task method
		            public void run() {
		            	// Posting defers execute until this handler has assigned ratingBar below,
		            	// which FetchRating writes the stored rating into.
		            	new FetchRating().execute();
		            }
		        });

				
				rankDialog = new Dialog(Player.this,
						R.style.FullHeightDialog);
				rankDialog.setContentView(R.layout.rank_dialog);
				rankDialog.setCancelable(true);
				ratingBar = (RatingBar) rankDialog
						.findViewById(R.id.dialog_ratingbar);

				TextView text = (TextView) rankDialog
						.findViewById(R.id.rank_dialog_text1);
				text.setText("Rate: " + SONGTITLE);

				Button updateButton = (Button) rankDialog
						.findViewById(R.id.rank_dialog_button);
				updateButton
						.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								rankDialog.dismiss();

								// The float rating is truncated, so 3.5 stars becomes 3.
								final int stars = (int) ratingBar.getRating();
								// With no known song id, nothing is posted or tracked, but the
								// toast below still shows.
								if(TID != null && !TID.equals("LOADING")){
									// Create a new Handler
							        Handler h = new Handler(Looper.getMainLooper());
									
							        // Call the Runnable interface with a new Runnable method / inner class
							        h.post(new Runnable() {
							        	
							        	// Delegate the action of the Runnable to the Async Task method
							            public void run() {
											String ratingURL = "http://www.radio-stream.example/listener/rating/";
											// For example TID "123" and 4 stars give the body
											// "t=123&v=4".
											final String postParams = "t="
													+ TID
													+ "&v="+stars;
											new GenericPostRequest(getApplicationContext()).execute(
													postParams, ratingURL);//execute the post request

							            }
							        });

							        Tracker t = ((AccuRadioApplication) getApplication()).getDefaultTracker();
							        // Build and send an Event.
							        t.send(new HitBuilders.EventBuilder()
							            .setCategory("ui_action")
							            .setAction("song_rating")
							            .setLabel(stars+"")
							            .build());

								}

								// Show diff toasts depending on rating score
								LayoutInflater inflater = getLayoutInflater();
								View layout = inflater
										.inflate(
												R.layout.toast_layout,
												(ViewGroup) findViewById(R.id.toast_layout_root));
								TextView text = (TextView) layout
										.findViewById(R.id.text);
								// For example 5 stars gives the first message, 0 stars the second
								// and exactly 3 stars the neutral one.
								if (stars > 3) {
									text.setText("Thanks! We like it too...");
								} else if (stars < 3) {
									text.setText("Sorry! We'll play this less...");
								} else {
									text.setText("Thanks! Rating submitted.");
								}

								Toast toast = new Toast(
										getApplicationContext());
								toast.setGravity(Gravity.CENTER_VERTICAL, 0,
										0);
								toast.setDuration(Toast.LENGTH_LONG);
								toast.setView(layout);
								toast.show();

							}
						});

				// now that the dialog is set up, it's time to show it
				rankDialog.show();

			}
		});
		rateButton.setVisibility(View.GONE);
		

		
	}
	
	/**
	 * Posts a CheckChannelFavStatus for oid; the runnable reads oid when it runs, not when it is
	 * posted.
	 */
	public void checkChannelFavorite(){
		Log.d("checkChannelFavorite","CHECKING IF CHANNEL IS FAVORITE");
        Handler h = new Handler(Looper.getMainLooper());
		
        // Call the Runnable interface with a new Runnable method / inner class
        h.post(new Runnable() {
        	
        	// Delegate the action of the Runnable to the Async Task method
            public void run() {
            	new CheckChannelFavStatus().execute(oid);
            }
        });
	}

	/**
	 * The layout must be set before buildNewPlayer, which looks up views by id.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.e("onCreate","onCreate called!");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.player);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		buildNewPlayer(getIntent());
	}
	
	/**
	 * Stores the share provider and the favorite item. Both stay null until the menu is created,
	 * which is why updateMeta and updateFavoriteStatus check them for null.
	 */
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate menu resource file.
        getMenuInflater().inflate(R.menu.player, menu);
        MenuItem shareItem = menu.findItem(R.id.menu_share);
        mShareActionProvider = (ShareActionProvider) MenuItemCompat.getActionProvider(shareItem);

        toggleFavorite = menu.findItem(R.id.toggle_favorite);
        return true;
    }

	/**
	 * Unregisters the receiver registered in buildNewPlayer, and releases adView when one is set.
	 */
	@Override
	public void onDestroy() {
		mLocalBroadcastManager.unregisterReceiver(mReceiver);
		mReceiver = null;

		if (adView != null)
			adView.destroy();

		super.onDestroy();
	}

	/**
	 * Called when launcher activity is brought to the front instead of creating
	 * a new one
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		// setIntent makes getIntent in onResume return these extras. onResume then finds oid
		// already equal and does not restart the service a second time.
		setIntent(intent);
		super.onNewIntent(intent);
		
		String newName = intent.getStringExtra("name");
		bname = intent.getStringExtra("bname");
		bparam = intent.getStringExtra("bparam");
		first_artist = intent.getStringExtra("first_artist");
		String newOid = intent.getStringExtra("oid");

		
		// A null oid or the same channel keeps playback as is, though bname, bparam and
		// first_artist were still updated above.
		if (newOid == null || newOid.equals(oid)) {
			//do nothing, if player request intent is back to the same channel, just ignore and continue as is
		} else {

			// Clears the old song text until the new channel's first update.
			songTitle.setText("Loading...");
			songArtist.setText("");
			songAlbum.setText("");

			oid = newOid;
			name = newName;
			
			setTitle(name);
			
			//make the art sections clean
			ImageView background = (ImageView) findViewById(R.id.backgroundBlurImage);
			view = (ImageView) findViewById(R.id.albumArt);
			view.setVisibility(View.GONE);
			background.setVisibility(View.GONE);
			ProgressBar progressBar = (ProgressBar) findViewById(R.id.artLoading);
			progressBar.setVisibility(View.VISIBLE);
			// Stops the service started by buildNewPlayer; clearing arService keeps a later switch
			// from stopping it again.
			if(arService!=null){
				stopService(arService);
				arService = null;
			}
			Bundle b = new Bundle();
			b.putString("oid", oid);
			b.putString("name", name);
			b.putString("bparam", bparam);
			b.putString("first_artist", first_artist);	
			b.putString("bname", bname);
			
			// The new service intent is not stored in arService.
			Intent serviceIntent = new Intent(this, AccuRadioService.class);
			serviceIntent.putExtras(b);
			startService(serviceIntent);
			
			// Refreshes the favorite flag for the new oid.
			checkChannelFavorite();

		}

	}

	/**
	 * Called when an item in the options menu is selected.
	 * 
	 * @param item
	 *            The menu item that was selected.
	 * 
	 * @return boolean Return false to allow normal menu processing to proceed,
	 *         true to consume it here.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Build the intent used to navigate back
		if (null == bparam) {
			// A null bparam is treated as "home".
			bparam = "home";
		}
		// Built for every menu item, but only the home and close items use it.
		Intent upIntent = null;
		// Mapping to the navigator's "tester" tab: history gives 2, favorites 3, browse 1 and home
		// 0. Any other bparam, for example "jazz", goes to ChannelsActivity with param "jazz" and
		// name bname.
		if (bparam.equals("history") | bparam.equals("favorites")
				| bparam.equals("browse") | bparam.equals("home")) {
			upIntent = new Intent(getApplicationContext(), NavigatorActivity.class);
			String testTab = "0";
			if (bparam.equals("history")) {
				testTab = "2";
			} else if (bparam.equals("favorites")) {
				testTab = "3";
			} else if (bparam.equals("browse")) {
				testTab = "1";
			}
			
			upIntent.putExtra("tester", testTab);
			// The next two lines tell the new activity to take the
			// user to the root of the existing stack
			upIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			upIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		} else {
			Intent pIntent = new Intent(getApplicationContext(),
					ChannelsActivity.class);
			// The next two lines tell the new activity to take the
			// user to the root of the existing stack
			pIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			pIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

			pIntent.putExtra("param", bparam);
			Log.d("bname", bname);
			pIntent.putExtra("name", bname);

			upIntent = pIntent;
		}
		// Home, buy, banned lists and close return true. The favorite toggle breaks out of the
		// switch, so it also reaches super.onOptionsItemSelected.
		switch (item.getItemId()) {
		case android.R.id.home:
			// Up navigation leaves the service running and only finishes this screen.
			startActivity(upIntent);
			activity.finish();
			return true;
		case R.id.menu_amazon_buy:
			Intent viewIntent = new Intent("android.intent.action.VIEW",
					Uri.parse(this.BUYALBUM));
			startActivity(viewIntent); // This will open a browser

			return true;
		// The flag and menu title are flipped before the add or remove request is posted with
		// c=oid; a failed request does not revert them.
		case R.id.toggle_favorite:
			String favorite_post_url;
			String message;
			
			// set up custom toast
			if(!isChannelFavorite){
				isChannelFavorite = true;
				message="Favorite added!";
				toggleFavorite.setTitle("Remove channel as favorite");
				favorite_post_url="http://www.radio-stream.example/c/m/json/favorites/add/";
			}else{
				isChannelFavorite = false;
				message="Favorite removed!";
				toggleFavorite.setTitle("Add channel as favorite");
				favorite_post_url="http://www.radio-stream.example/c/m/json/favorites/remove/";
			}
			
			

			LayoutInflater inflater = getLayoutInflater();
			View layout = inflater.inflate(R.layout.toast_layout,
					(ViewGroup) findViewById(R.id.toast_layout_root));
			TextView text = (TextView) layout.findViewById(R.id.text);

			text.setText(message);

			Toast toast = new Toast(getApplicationContext());
			toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
			toast.setDuration(Toast.LENGTH_LONG);
			toast.setView(layout);
			toast.show();
	
			final String postUrl = favorite_post_url;
			Handler h = new Handler(Looper.getMainLooper());
			
	        // Call the Runnable interface with a new Runnable method / inner class
	        h.post(new Runnable() {
	        	
	        	// Delegate the action of the Runnable to the Async Task method
	            public void run() {
	            	new GenericPostRequest(getApplicationContext()).execute("c="+oid,postUrl);
	            }
	        });

			break;
		// NO_HISTORY keeps the banned-content screen off the back stack; coid carries the channel
		// id.
		case R.id.menu_banned_artists:
			Intent bannedArtist = new Intent(this, BannedContent.class);
			bannedArtist.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			bannedArtist.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
			bannedArtist.putExtra("param", "artists");
			bannedArtist.putExtra("coid", oid);
			startActivity(bannedArtist);

			return true;
		case R.id.menu_banned_songs:
			
			Intent bannedSongs = new Intent(this, BannedContent.class);
			bannedSongs.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			bannedSongs.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
			bannedSongs.putExtra("param", "songs");
			bannedSongs.putExtra("coid", oid);
			startActivity(bannedSongs);
			
			return true;
			
		// Closing also stops the service, unlike up navigation.
		case R.id.menu_close_player:
			startActivity(upIntent);
			stopService(new Intent(this, AccuRadioService.class));
			finish();
			return true;

		default:
			break;
		}

		return super.onOptionsItemSelected(item);
	}
	
	//Add on pause, on resume, on stop, and onDestroy to pause these views when required
	    @Override
	    public void onPause() {
	        // Pauses the ad view while the activity is not in front, when one is set.
	        if (adView != null) {
	            adView.pause();
	        }
	        super.onPause();
	    }

	    /** Called when returning to the activity */
	    @Override
	    public void onResume() {
	        if (adView != null) {
	            adView.resume();
	        }
	        

			// Re-reads the current intent and restarts the service only when its oid differs.
			// Unlike onNewIntent, this path neither stops the old service nor resets the art
			// views.
			Intent intent = getIntent();
			String newName = intent.getStringExtra("name");
			bname = intent.getStringExtra("bname");
			bparam = intent.getStringExtra("bparam");
			first_artist = intent.getStringExtra("first_artist");
			String newOid = intent.getStringExtra("oid");

			
			if (newOid == null || newOid.equals(oid)) {
				//do nothing, if player request intent is back to the same channel, just ignore and continue as is
			} else {

				songTitle.setText("Loading...");
				songArtist.setText("");
				songAlbum.setText("");

				oid = newOid;
				name = newName;
				
				Bundle b = new Bundle();
				b.putString("oid", oid);
				b.putString("name", name);
				b.putString("first_artist", first_artist);	
				b.putString("bparam", bparam);
				b.putString("bname", bname);
				
				Intent serviceIntent = new Intent(this, AccuRadioService.class);
				serviceIntent.putExtras(b);
				startService(serviceIntent);
				
				checkChannelFavorite();

			}
	        
	        
	        // super.onResume runs last, after the channel check.
	        super.onResume();
	    }

	    /** Called when the activity is no longer visible */
	    @Override
	    public void onStop() {
	        super.onStop();
	    }
	    


	/**
	 * Loads a fresh ad request only when an ad view is set; otherwise it does nothing.
	 */
	public void refreshAd() {
		AdRequest adRequest = new AdRequest.Builder().build();

		if (adView != null) {
			adView.loadAd(adRequest);
		}
	}

	/**
	 * Parses the status JSON, where "is_favorite" values 1 or true (number, boolean or string)
	 * mean favorite and anything else does not. A missing key or an empty body throws
	 * JSONException, which the caller catches, leaving the flag unchanged.
	 */
	public void updateFavoriteStatus(String result) throws JSONException{
		final JSONObject jObj = new JSONObject(result);
		final String favoriteStatus = jObj.getString("is_favorite");
		Log.d("favoriteStatus", ""+favoriteStatus);
		if(favoriteStatus==null){
			isChannelFavorite = false;
		}else if("1".equals(favoriteStatus)){
			isChannelFavorite = true;
		}else if("true".equals(favoriteStatus)){
			isChannelFavorite = true;
		}else{
			isChannelFavorite = false;
		}
		// Before the menu exists only the flag changes; the item title is set here only when the
		// menu is present.
		if(toggleFavorite!=null){
			if(!isChannelFavorite){
				Log.d("channelFavorite","CHANNEL IS NOT A FAVORITE");
				toggleFavorite.setTitle("Add channel as favorite");
			}else{
				toggleFavorite.setTitle("Remove channel as favorite");
				Log.d("channelFavorite","CHANNEL IS INDEED A FAVORITE");
			}
		}
				
	}
	
	/**
	 * Runs the status GET off the UI thread and applies the result in onPostExecute. Any failure,
	 * including a null stream from a failed request, is logged and yields the empty string.
	 */
	public class CheckChannelFavStatus extends
			AsyncTask<String, String, String> {
		//Runs the status query off the UI thread

		@Override
		protected String doInBackground(String... params) {
			String response = "";
			InputStream is = null;

			try {
				// Create a new HttpClient and GET request
			    HttpClient httpclient = new DefaultHttpClient();
			    String statusURL = "http://www.radio-stream.example/c/m/json/favorites/status/";
				// The query is status?u=USERID&c=oid, where oid was passed as the task parameter.
				String QueryUrl = statusURL+"?u="+USERID+"&c="+params[0];
			    HttpGet httpget = new HttpGet(QueryUrl);
			    HttpResponse httpResponse = httpclient.execute(httpget);
			    HttpEntity entity = httpResponse.getEntity();
			    is = entity.getContent();

			} catch (Exception e) {
				Log.e("JSONObject", "error in http connection " + e.toString());
			}

			// convert response to string
			try {
				// Reads the body as ISO-8859-1 through a reader with an 8-character buffer,
				// joining lines without separators.
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(is, "iso-8859-1"), 8);
				StringBuilder sb = new StringBuilder();
				String line = null;
				while ((line = reader.readLine()) != null) {
					sb.append(line);
				}

				is.close();
				response = sb.toString();

			} catch (Exception e) {
				Log.e("log_tag", "Error converting result " + e.toString());
			}

			return response;

		}

		/**
		 * Runs on the UI thread, so updateFavoriteStatus can change the menu title.
		 */
		@Override
		public void onPostExecute(String s) {
			try {
				updateFavoriteStatus(s);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	
	/**
	 * Fetches this user's stored rating for TID and sets it on the dialog's ratingBar from
	 * doInBackground. The returned "DONE" is ignored by the empty onPostExecute.
	 */
	public class FetchRating extends AsyncTask<String,String,String>{
		public void onPostExecute(String s){
		}
		@Override
		protected String doInBackground(String... arg0) {
			String url="http://www.radio-stream.example/listener/rating/?u="+USERID+"&t="+TID;
		    
			HttpClient httpclient = new DefaultHttpClient();
			HttpGet httpget = new HttpGet( url );
			HttpResponse response = null;
			try {
				// A failed request leaves response null, so the stream, body and JSON steps are
				// skipped down to the default rating.
				response = httpclient.execute(httpget);
			} catch (ClientProtocolException e) {
					e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		
		    
		    InputStream is = null;
			if (response != null) {
				try {
					is = response.getEntity().getContent();
				} catch (IllegalStateException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			
			//END OF QUERY TO SERVER
		    final Reader reader;
			StringBuilder body = new StringBuilder();
	        char[] buffer = new char[1024];
	        int n;
	        if (is != null) {
				try {
					reader = new InputStreamReader(is, "UTF-8");
					if (reader != null) {
					    try {
					        // Reads 1024-char chunks until read returns -1 at the end of the
					        // stream.
					        while ((n = reader.read(buffer, 0, buffer.length)) > 0) {
					            body.append(buffer, 0, n);
					        }
					    }
					    catch (IOException ex) {
					        ex.printStackTrace();
					    }

					}
	    
				} catch (UnsupportedEncodingException e1) {
					e1.printStackTrace();
				}
	        }
			

			// Parse the server response into a JSONObject
			JSONObject jObject = null;
			try {
				jObject = new JSONObject(body.toString());
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			// The "-1" default is kept when there is no body or no "rating" key, so the bar is
			// left untouched.
			String rating = "-1";
			
			if(jObject!=null){
				try {
					rating = jObject.getString("rating");
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			

			Float storedRating = Float.parseFloat(rating);
			// Only positive ratings are shown; for example "4" sets four stars, while "0" or "-1"
			// leaves the bar at its default.
			if(storedRating>0){
				ratingBar.setRating(storedRating);
			}
			
			return "DONE";
		}
		
	}

	
	/**
	 * Copies the song fields into the text views, then chooses between the loading layout and the
	 * playing layout. It is called after each ACTION_UPDATE.
	 */
	public void updateMeta() {
		songArtist.setText(this.SONGARTIST);
		songAlbum.setText(this.SONGALBUM);
		songTitle.setText(this.SONGTITLE);

	

		// "loading" marks a song change: art and all controls hide, and the service's static
		// SONGREFLECTIONART is set to "loading".
		if (SONGART != null && SONGART.equals("loading")) {
			view = (ImageView) findViewById(R.id.albumArt);
			view.setVisibility(View.GONE);
			ImageView imageBackground = (ImageView) findViewById(R.id.backgroundBlurImage); 
			imageBackground.setVisibility(View.GONE);
			
			pauseButton.setVisibility(View.GONE);
			skipButton.setVisibility(View.GONE);
			rateButton.setVisibility(View.GONE);
			resumeButton.setVisibility(View.GONE);     
			banButton.setVisibility(View.GONE);
			AccuRadioService.SONGREFLECTIONART = "loading";
			// The spinner appears only when no banner ad is occupying the art area.
			if(!isPlayingAdswizz){
				ProgressBar progressBar = (ProgressBar) findViewById(R.id.artLoading);
				progressBar.setVisibility(View.VISIBLE);
			}
		} else {
			//if we aren't loading a new song
				if (!arPAUSED) {
					//If we're not paused show skip and pause, else show skip and play
					pauseButton.setVisibility(View.VISIBLE);
					skipButton.setEnabled(true);
					try{
					skipButton.setAlpha(enabledAlpha);
					}catch(NoSuchMethodError e){
					}
				} else {
					resumeButton.setVisibility(View.VISIBLE);
					skipButton.setEnabled(false);
					try{
					skipButton.setAlpha(disabledAlpha);
					}catch(NoSuchMethodError e){
					}
				}
	
				// Skip, rate and ban appear together once real art is present; pause or resume was
				// chosen above from arPAUSED.
				skipButton.setVisibility(View.VISIBLE);
				rateButton.setVisibility(View.VISIBLE);
				banButton.setVisibility(View.VISIBLE);
	      
	        if (SONGTITLE!="runspot") {
		        Intent shareIntent = new Intent(Intent.ACTION_SEND);
		        shareIntent.setType("text/plain");
		        // The subject quotes the title and names the artist, and the text is the share
		        // link built from TID.
		        shareIntent.putExtra(Intent.EXTRA_SUBJECT, "'"+SONGTITLE+"' by "+SONGARTIST+" on radio-stream.example");
		        shareIntent.putExtra(Intent.EXTRA_TEXT, "http://www.radio-stream.example/share/song/"+TID+"/");
		        // Set the share Intent
		        if (mShareActionProvider != null) {
		            mShareActionProvider.setShareIntent(shareIntent);
		        }
	        }
		}	   
	}
	

 	/**
 	 * Downloads a bitmap from the URL in the background and puts it into the given ImageView on
 	 * the UI thread. A failed download returns null, which clears the image.
 	 */
 	private class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
	    ImageView bmImage;

	    public DownloadImageTask(ImageView bmImage) {
	        this.bmImage = bmImage;
	    }

	    protected Bitmap doInBackground(String... urls) {
	        String urldisplay = urls[0];
	        Bitmap bitmap = null;
	        try {
	            InputStream in = new URL(urldisplay).openStream();
	            bitmap = BitmapFactory.decodeStream(in);
	        } catch (Exception e) {
	            Log.e("Error", e.getMessage());
	            e.printStackTrace();
	        }
	        return bitmap;
	    }

	    protected void onPostExecute(Bitmap result) {
	        bmImage.setImageBitmap(result);
	    }
	}

}
