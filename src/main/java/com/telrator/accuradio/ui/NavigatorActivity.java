/*
 * Hosts a five-tab pager (home, genres, history, favorites, settings) above a now-playing bar that
 * mirrors player state arriving as local broadcasts and sends resume and stop commands back the
 * same way. onCreate wires the bar, registers the receiver and attaches the pager, then calls
 * checkWebConnection. That method reaches webConnectedOk only once a connection is detected, and
 * webConnectedOk either sends the user to login or counts openings and may show a rating or notice
 * dialog. On every resume, onResume reads the launching intent's extras to choose a tab and record
 * a deep link for fragments to query, then rebuilds the bar from SongStatusHelper's stored status.
 * The fragments live in static fields, so every adapter instance returns the same objects.
 */
package com.telrator.accuradio.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import com.google.android.material.tabs.TabLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.telrator.accuradio.AccuRadioApplication;
import com.telrator.accuradio.ConnectionDetector;
import com.telrator.accuradio.FetchCSRF;
import com.telrator.accuradio.R;
import com.telrator.accuradio.SettingsFragment;
import com.telrator.accuradio.communication.SongStatusHelper;
import com.telrator.accuradio.model.Track;
import com.telrator.accuradio.ui.channels.SearchChannelActivity;
import com.telrator.accuradio.ui.login.LoginActivity;
import com.telrator.accuradio.ui.main_screens.favorite.FavoritesFragment;
import com.telrator.accuradio.ui.main_screens.genres.GenresFragment;
import com.telrator.accuradio.ui.main_screens.history.HistoryFragment;
import com.telrator.accuradio.ui.main_screens.home.HomeFragment;
import com.telrator.accuradio.ui.player.PlayerActivity;
import com.telrator.accuradio.utils.GlideModule;

public class NavigatorActivity extends AppCompatActivity {
	AppSectionsPagerAdapter mAppSectionsPagerAdapter;
    /**
     * Set in onCreate before any click handler can fire; used both to send player commands and to
     * receive player events.
     */
    public LocalBroadcastManager mLocalBroadcastManager;
    /**
     * COVER_DOWNLOADED, NO_COVER_FOUND, ACTION_STARTED, PLAYLIST_FAIL, ACTION_UPDATE and
     * ACTION_STOPPED go into the receiver's filter in onCreate, while RESUME_PLAYBACK,
     * STOP_PLAYBACK and REFRESH_NAVIGATOR are only sent from here.
     */
    public static final String COVER_DOWNLOADED = "com.telrator.accuradio.playercommand.COVER_DOWNLOADED";
    public static final String NO_COVER_FOUND = "com.telrator.accuradio.playercommand.NO_COVER_FOUND";
    public static final String ACTION_STARTED = "com.example.android.supportv4.STARTED";
    public static final String RESUME_PLAYBACK = "com.telrator.accuradio.playercommand.RESUME_PLAYBACK";
    public static final String STOP_PLAYBACK = "com.telrator.accuradio.playercommand.STOP_PLAYBACK";
    public static final String REFRESH_NAVIGATOR = "com.telrator.accuradio.playercommand.REFRESH_NAVIGATOR";
    public static final String PLAYLIST_FAIL = "com.example.android.supportv4.PLAYLIST_FAIL";
    public static final String SKIP_PLAYBACK = "com.telrator.accuradio.playercommand.SKIP_PLAYBACK";
	public static final String ACTION_UPDATE = "com.example.android.supportv4.UPDATE";
    public static final String ACTION_STOPPED = "com.example.android.supportv4.STOPPED";
	BroadcastReceiver mReceiver;
	String CURRENTART;

	LinearLayout nowPlaying;

	TabLayout tabLayout;
	ViewPager mViewPager;
    /**
     * Stays null until webConnectedOk reads it from preferences; both menu callbacks build the
     * menu only when it is non-null.
     */
    public String USERID = null;
    public String CSRF = null;
    public String USEREMAIL = null;
	String CACHED_SONGART = "";
	Boolean settingArt = false;
	Integer currentTabID = null;

    /**
     * Filled by ACTION_UPDATE broadcasts and by onResume, and read by updatePlayerStatusBar; once
     * set, SONGART holds the full cover URL with the fixed base prefix already prepended.
     */
    String SONGTITLE = "";
    String SONGARTIST = "";
    String SONGART = null;
    ImageButton playButton =  null;
    ImageButton pauseButton = null;

    /**
     * Cleared on every onResume and set again only when the intent's "param" extra is something
     * other than "default".
     */
    String deepLinkParam = null;
    String deepLinkName = null;
    /**
     * Same object as this, assigned in onCreate; webConnectedOk uses it to finish the screen after
     * starting login.
     */
    NavigatorActivity session = null;
    public Activity activity = this;

    Tracker myTracker = null;
    SongStatusHelper songStatusHelper = null;

	/**
	 * Static, so each fragment is created once and outlives any single adapter or activity
	 * instance.
	 */
	public static Fragment homeFragment, browseFragment, historyFragment, favoritesFragment, settingsFragment;

	/**
	 * Returns the deep link recorded by the latest onResume, or null when the intent had no
	 * "param" or had "default".
	 */
	public String checkDeepParam(){
		return deepLinkParam;
	}


	public String checkDeepName(){
		return deepLinkName;
	}


	/**
	 * Without a connection a dialog offers two choices: "Ok" finishes the activity, and "Try
	 * again" runs this check again, which can show another dialog. webConnectedOk is reached only
	 * on a successful check.
	 */
	public void checkWebConnection () {
		Boolean isWebConnected = false;
		ConnectionDetector connectionDetector = new ConnectionDetector(getApplicationContext());
		isWebConnected = connectionDetector.isConnectingToInternet();
		if(!isWebConnected) {
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setMessage("Please check that you are connected to the Internet, or try again later.").setTitle("Cannot connect to AccuRadio's servers");

			builder.setPositiveButton("Ok",new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					activity.finish();
				}
			});
			builder.setNegativeButton("Try again", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
				checkWebConnection();
				}
			});
			AlertDialog dialog = builder.create();
			dialog.show();
		}
		else{

            webConnectedOk();
		}

	}


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The layout must be set before any of the findViewById calls below.
		setContentView(R.layout.activity_main);
        session = this;
        // Created before the click handlers and onResume, which read the current channel and song
        // from it.
        songStatusHelper = new SongStatusHelper(getApplicationContext());

		nowPlaying = (LinearLayout) findViewById(R.id.playerStatus);
		// Tapping the bar opens the player, telling it which tab was showing so it can return
		// there.
		nowPlaying.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
                // The pager index maps to a tab name, e.g. index 3 gives "favorites"; any
                // unmatched index keeps "home".
                String lastTab = "home";
                switch (mViewPager.getCurrentItem()) {
                    case 0:
                        lastTab = "home";
                        break;
                    case 1:
                        lastTab = "browse";
                        break;
                    case 2:
                        lastTab = "history";
                        break;
                    case 3:
                        lastTab = "favorites";
                        break;
                    case 4:
                        lastTab = "settings";
                        break;

                }
                Intent intent = new Intent(getApplicationContext(), PlayerActivity.class);
                // Together the two flags bring an existing player activity in the task forward
                // rather than stacking a new copy on top.
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("oid", songStatusHelper.getCurrentChannelId());
                intent.putExtra("bparam", lastTab);
                intent.putExtra("name", songStatusHelper.getCurrentChannel());
                startActivity(intent);


			}
		});
        playButton = (ImageButton) findViewById(R.id.playerStatusResume);
        pauseButton = (ImageButton) findViewById(R.id.playerStatusPause);
        // Buttons swap visibility as soon as the command is sent, without waiting; a later
        // ACTION_STARTED, ACTION_UPDATE or ACTION_STOPPED broadcast sets them from the player's
        // real state.
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mLocalBroadcastManager.sendBroadcast(new Intent(RESUME_PLAYBACK));
                pauseButton.setVisibility(View.VISIBLE);
                playButton.setVisibility(View.GONE);
            }

        });
        pauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mLocalBroadcastManager.sendBroadcast(new Intent(STOP_PLAYBACK));

                pauseButton.setVisibility(View.GONE);
                playButton.setVisibility(View.VISIBLE);
            }
        });

		if(mLocalBroadcastManager != null){
			mLocalBroadcastManager = null;
		}
		// getInstance returns the process-wide manager, so the player side and this screen share
		// one broadcast bus.
		mLocalBroadcastManager = LocalBroadcastManager.getInstance(this);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ACTION_STARTED);
		intentFilter.addAction(PLAYLIST_FAIL);
		intentFilter.addAction(ACTION_UPDATE);
		intentFilter.addAction(ACTION_STOPPED);
        intentFilter.addAction(COVER_DOWNLOADED);
        intentFilter.addAction(NO_COVER_FOUND);
        if(mReceiver != null){
			mReceiver = null;
		}
        // Dispatches on the action: start, update and stop set the button pair, update also
        // refreshes the texts, and the two cover actions set the bar image.
        mReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if(intent.getAction().equals(ACTION_STARTED)) {
					pauseButton.setVisibility(View.VISIBLE);
					playButton.setVisibility(View.GONE);
				}
                else if (intent.getAction().equals(ACTION_UPDATE)){
					// A missing "paused" extra counts as playing, so the pause button is shown.
					Boolean pausedStatus = intent.getBooleanExtra("paused", false);
					if(pausedStatus){
						pauseButton.setVisibility(View.GONE);
						playButton.setVisibility(View.VISIBLE);
					}else{
						playButton.setVisibility(View.GONE);
						pauseButton.setVisibility(View.VISIBLE);
					}

					SONGTITLE = intent.getStringExtra("title");
					SONGARTIST = intent.getStringExtra("artist");
					SONGART = intent.getStringExtra("art");
					// The "art" extra is a path that is appended to the fixed cover base URL.
					SONGART = "http://www.covers.example/static/images/covers300"+SONGART;

					// Pushes the new title and artist into the bar's text views.
					updatePlayerStatusBar();
				}
                else if (intent.getAction().equals(NO_COVER_FOUND)){
                Log.e("NAVIGATOR", "NO_COVER_FOUND called");
                if(SONGART == ""){
                    SONGART = intent.getStringExtra("coverURL");
                    SONGART = "http://www.covers.example/static/images/covers300"+SONGART;
                }

                // On a missing cover the bar always shows the emptyart drawable, whatever SONGART
                // holds.
                ImageView songcover = (ImageView) findViewById(R.id.playerStatusImage);
                if(songcover != null){
                    songcover.setImageResource(R.drawable.emptyart);
                }
            }
                else if (intent.getAction().equals(COVER_DOWNLOADED)){
                    Log.e("NAVIGATOR", "COVER_DOWNLOADED called");
                    if(SONGART == ""){
                        SONGART = intent.getStringExtra("coverURL");
                        SONGART = "http://www.covers.example/static/images/covers300"+SONGART;
                    }
                    ImageView songcover = (ImageView) findViewById(R.id.playerStatusImage);
                    if(songcover != null){
                        // Hands SONGART and the bar image view to the app's image loader, passing
                        // emptyart as the drawable argument.
                        GlideModule.Companion.loadImage(NavigatorActivity.this, SONGART, songcover, R.drawable.emptyart);

                    }
                }
                else if (intent.getAction().equals(ACTION_STOPPED)){
                    pauseButton.setVisibility(View.GONE);
                    playButton.setVisibility(View.VISIBLE);
                }
			}
		};

		// The registration lasts until onDestroy, so the bar keeps updating while this screen is
		// in the background.
		mLocalBroadcastManager.registerReceiver(mReceiver, intentFilter);


		//PAGER

		mAppSectionsPagerAdapter =  new AppSectionsPagerAdapter(getSupportFragmentManager());

		// The logo shows in the action bar next to the home affordance.
		final ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayShowHomeEnabled(true);
		actionBar.setLogo(R.mipmap.ar_icon);
		actionBar.setDisplayUseLogoEnabled(true);

		// Set up the ViewPager and attach the adapter.
		mViewPager = (ViewPager) findViewById(R.id.pager);
		mViewPager.setAdapter(mAppSectionsPagerAdapter);

		tabLayout = (TabLayout) findViewById(R.id.sliding_tabs);
		// The tab labels come from the adapter's getPageTitle.
		tabLayout.setupWithViewPager(mViewPager);

		// Continues with webConnectedOk() once a connection is available
		checkWebConnection();

        Log.d("NAVIGATOR", "FINISHED ON CREATE");
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// With no stored user id the menu stays empty; after login the search and other items
		// appear.
		if(USERID != null) {
			getMenuInflater().inflate(R.menu.activity_genre, menu);
			// Initialise Search Manager to the Search interface
			SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
			// Gather the search item from the menu
			SearchView searchView = (SearchView) menu.findItem(R.id.menu_search).getActionView();
			// Set the searchable info from the Search Manager
			searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));

			// A submitted query opens the channel search screen with "param" set to "search" and
			// the query as "name". Both callbacks return true to mark the event as handled.
			searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
				@Override
				public boolean onQueryTextSubmit(String s) {
					Intent intent = new Intent(getApplicationContext(), SearchChannelActivity.class);
					intent.putExtra("param", "search");
					intent.putExtra("name", s);

					startActivityForResult(intent, 0);


					return true;
				}

				@Override
				public boolean onQueryTextChange(String s) {
					return true;
				}
			});
		}

		return true;

	}

	@Override
	public void onDestroy() {
		// Pairs with the registration in onCreate; clearing the field drops the receiver so it
		// cannot outlive the activity.
		mLocalBroadcastManager.unregisterReceiver(mReceiver);
		mReceiver = null;

		super.onDestroy();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// onResume runs after this and reads getIntent(), so storing the new intent lets a fresh
		// launch change the tab and deep link.
		setIntent(intent);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// "Now playing" opens the player like the bar does, but without the "bparam" tab name.
		switch (item.getItemId()) {
			case R.id.menu_now_playing:
				Intent intent = new Intent(getApplicationContext(), PlayerActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.putExtra("oid", songStatusHelper.getCurrentChannelId());
				intent.putExtra("name", songStatusHelper.getCurrentChannel());
				startActivity(intent);
				return true;

			case R.id.menu_refresh:

				// Refresh broadcasts REFRESH_NAVIGATOR, then asks the adapter for the current
				// position. For positions 0 to 4 getItem returns the cached static fragment, which
				// is refreshed directly when it implements the swipe-refresh listener.
				mLocalBroadcastManager.sendBroadcast(new Intent(REFRESH_NAVIGATOR));
				Fragment shown = mAppSectionsPagerAdapter.getItem(mViewPager.getCurrentItem());
				if (shown instanceof SwipeRefreshLayout.OnRefreshListener) {
					((SwipeRefreshLayout.OnRefreshListener) shown).onRefresh();
				}

				break;

			default:
				break;

		}

		// Refresh and unmatched items fall through to the default handling; "now playing" returned
		// early.
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The default preparation runs only for a logged-in user; returning true keeps the menu
		// displayed either way.
		if(USERID != null) {
			super.onPrepareOptionsMenu(menu);
		}

		return true;
	}

	@Override
	public void onResume() {
		super.onResume();
		Log.d("NAVIGATOR", "onResume called");
		Intent intent = getIntent();
		// getIntent() returns the same intent until a new one arrives, so the extras are
		// re-applied on each resume, e.g. after coming back from the player.
		deepLinkParam = null;
		deepLinkName = null;
		String param = intent.getStringExtra("param");
		if(param != null) {
			Log.d("NAVIGATOR", param);
			// "default" selects the home tab; any other value is stored as a deep link and selects
			// the genres tab.
			if(param.equals("default")) {
				mViewPager.setCurrentItem(0);
			} else {
				// Deep link: remember it and open the genres tab
				deepLinkParam = param;
				deepLinkName = intent.getStringExtra("name");
				mViewPager.setCurrentItem(1);
			}
		} else {
			Log.d("NAVIGATOR", "param was null!");
		}
		// "tester" is a tab index applied after "param", so it wins. E.g. "3" selects favorites,
		// non-numeric text changes nothing, and an IndexOutOfBoundsException falls back to tab 0.
		String tester = intent.getStringExtra("tester");
		if(tester != null) {
			try {
				int tab = Integer.parseInt(tester);
				mViewPager.setCurrentItem(tab);
			} catch(NumberFormatException e) {
				// not a tab number, keep the current tab
			} catch(IndexOutOfBoundsException e) {
				mViewPager.setCurrentItem(0);
			}
		}
		// Playback state is read from the service's stored status (null while nothing plays), so the
		// bar and padding are rebuilt on every return to this screen.
		Boolean playing = songStatusHelper.getStatus();
		Track song = songStatusHelper.getSong();
		if(nowPlaying != null) {
			// The bar is shown only when both the status and the song are known; otherwise it is
			// hidden and its padding removed.
			if(playing != null && song != null) {
				nowPlaying.setVisibility(View.VISIBLE);
				SONGTITLE = song.getTitle();
				SONGARTIST = song.getTrack_artist();
				// A song without album data yields a null cover path instead of throwing.
				SONGART = song.getAlbum() == null ? null : song.getAlbum().getCdcover();
				SONGART = "http://www.covers.example/static/images/covers300"+SONGART;
				updatePlayerStatusBar();
				// leave 60dp at the bottom for the player status bar
				int bottomPadding = (int) (60.0f * getResources().getDisplayMetrics().density + 0.5f);
				mViewPager.setPadding(0, 0, 0, bottomPadding);
				// A stored status of false means paused, so the play button is offered.
				if(!playing) {
					pauseButton.setVisibility(View.GONE);
					playButton.setVisibility(View.VISIBLE);
				} else {
					pauseButton.setVisibility(View.VISIBLE);
					playButton.setVisibility(View.GONE);
				}
			} else {
				nowPlaying.setVisibility(View.GONE);
				mViewPager.setPadding(0, 0, 0, 0);
			}
		}
	}


	/**
	 * A placeholder fragment that shows its section number.
	 */
	public static class DummySectionFragment extends Fragment {
		/**
		 * Key for the 1-based position that the adapter's default branch stores in the fragment's
		 * arguments.
		 */
		public static final String ARG_SECTION_NUMBER = "section_number";

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			// Inflate the layout containing a title and body text.
			View rootView = inflater.inflate(R.layout.fragment_section_dummy, container, false);
			// Show the section number in the page title.
			Bundle args = getArguments();
			((TextView) rootView.findViewById(android.R.id.text1)).setText(
					getString(R.string.dummy_section_text, args.getInt(ARG_SECTION_NUMBER)));
			return rootView;
		}
	}

	/**
	 * Maps pager positions 0 to 4 to the home, genres, history, favorites and settings fragments,
	 * creating each on first request and caching it in the activity's static fields. Titles come
	 * from a matching switch, and other positions get a numbered placeholder.
	 */
	public static class AppSectionsPagerAdapter extends FragmentPagerAdapter {

		public AppSectionsPagerAdapter(FragmentManager fm) {super(fm);}

		@Override
		public Fragment getItem(int i) {
			switch (i) {
				case 0:
					//Home
                    if(homeFragment == null){
                        homeFragment = new HomeFragment();
                    }
                    return homeFragment;
				case 1:
					// Genres
					if(browseFragment == null){
						browseFragment = new GenresFragment();
					}
					return browseFragment;
				case 2:
                    //History
                    if(historyFragment == null){
                        historyFragment = new HistoryFragment();
                    }
                    return historyFragment;
				case 3:
                    // Favorites Tab
                    if(favoritesFragment == null){
                        favoritesFragment = new FavoritesFragment();
                    }
                    return favoritesFragment;
                case 4:
                 //Settings
                    if(settingsFragment == null){
                        settingsFragment = new SettingsFragment();
                    }
                    return settingsFragment;
                // With getCount at 5 the pager requests only positions 0 to 4, so this runs only
                // for other callers; e.g. position 6 gets a placeholder that shows 7.
                default:
					// The other sections of the app are dummy placeholders.
					Fragment fragment = new DummySectionFragment();
					Bundle args = new Bundle();
					args.putInt(DummySectionFragment.ARG_SECTION_NUMBER, i + 1);
					fragment.setArguments(args);
					return fragment;
			}
		}

		@Override
		public int getCount() {
			// Must agree with the cases in getItem and getPageTitle and with the tab names in the
			// bar's click handler.
			return 5; // Home - Genres - History - Favorites - Settings
		}

		@Override
		public CharSequence getPageTitle(int position) {
            // Positions without a case get "Section" plus their 1-based number, e.g. 5 gives
            // "Section 6".
            String pt = "Section " + (position + 1);
            switch (position) {
                case 0:
                    pt = "Home";
                    break;
                case 1:
                    pt = "Genres";
                    break;
                case 2:
                    pt = "History";
                    break;
                case 3:
                    pt = "Favorites";
                    break;
                case 4:
                    pt = "Settings";
                    break;

            }
			return pt;
		}
	}

    /**
     * Writes the stored title and artist into the bar. A null or "runspot" title leaves songTitle
     * as the initial empty literal, which also keeps the artist blank, so both lines clear; e.g.
     * title "runspot" with any artist shows nothing.
     */
    public void updatePlayerStatusBar (){
        TextView songtitle = (TextView) findViewById(R.id.playerStatusText);
        TextView songartist = (TextView) findViewById(R.id.playerStatusTextArtist);
        String songTitle = "";
        String songArtist = "";
        if( (SONGTITLE != null && !SONGTITLE.equals("runspot"))) {
            songTitle += SONGTITLE;
        }
        if( (SONGARTIST != null && songTitle != "")) {
            songArtist += SONGARTIST;
        }

        // Each view is checked because findViewById returns null when the id is absent from the
        // current layout.
        if(songtitle != null){
            songtitle.setText(songTitle);

        }
        if(songartist != null){
            songartist.setText(songArtist);
        }

    }

    /**
     * Runs once a connection is confirmed. It queues the CSRF fetch on the main thread and reads
     * the stored user, then either redirects to login or updates the opening count and may show a
     * dialog.
     */
    public void webConnectedOk(){
        Handler handler = new Handler(Looper.getMainLooper());

        // Posting defers the fetch until the main thread finishes its current work, such as the
        // rest of onCreate.
        handler.post(new Runnable() {
            @Override
            public void run() {
                FetchCSRF fetchCSRF = new FetchCSRF(NavigatorActivity.this.getApplicationContext());
                fetchCSRF.execute();
            }
        });



		SharedPreferences sharedPrefs = PreferenceManager
				.getDefaultSharedPreferences(this);

        // Both values come from the default shared preferences; a null user id means no one is
        // logged in.
        USERID = sharedPrefs.getString("user_id", null);
        USEREMAIL = sharedPrefs.getString("user_email", null);

        myTracker =
                ((AccuRadioApplication) this.getApplication()).getDefaultTracker();

        // Without a user an analytics event is sent, login is started and this screen finishes;
        // the transition override sets the animation for that exit.
        if(USERID == null) {
            if(myTracker != null) {
                myTracker.send(new HitBuilders.EventBuilder()
                        .setCategory("User")
                        .setAction("Login needed")
                        .setLabel("")
                        .build());
            }

            startActivityForResult(new Intent(getApplicationContext(), LoginActivity.class), 0);
            session.finish();
            overridePendingTransition(R.animator.fadeout, R.animator.fadein);
        }else {
			//test for number of times opened
			Integer numberOfOpenings = sharedPrefs.getInt("ar_opens", 0);//check how many times opened and put that in google analytics
			String hasRated = sharedPrefs.getString("has_rated", "no");
			if(myTracker != null) {
				myTracker.send(new HitBuilders.EventBuilder()
					.setCategory("User")
					.setAction("Session count")
					.setLabel("" + numberOfOpenings)
					.build());
			}

			numberOfOpenings = numberOfOpenings + 1;
			SharedPreferences.Editor e = sharedPrefs.edit();
			e.putInt("ar_opens", numberOfOpenings);
			e.commit();///saves input data with success/fail status
			// The rating prompt appears on every third opening (3, 6, 9 and so on) while has_rated
			// is still at its default; only "yes" is ever written, so either the rate or decline
			// button ends the prompts.
			if((numberOfOpenings % 3 == 0) && (hasRated == "no")) {
				//prompt for user to rate app
				AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				final SharedPreferences final_sp = PreferenceManager
					.getDefaultSharedPreferences(this);

				builder.setMessage("If you like using AccuRadio's free app, please support us and take a moment to rate it! Thanks!").setTitle("Enjoying AccuRadio?");

				// Rating first marks the app as rated, then tries three store links in turn,
				// moving to the next when no installed app handles one.
				builder.setPositiveButton("Rate app", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						SharedPreferences.Editor ee = final_sp.edit();
						ee.putString("has_rated", "yes");
						ee.commit();///saves input data with success/fail status
						//go to app store
						try{
							startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("amzn://apps/android?p=com.telrator.accuradio")));
						}
						catch(ActivityNotFoundException e){
							try{
								startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.telrator.accuradio")));
							}
							catch(ActivityNotFoundException ff){
								startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=com.telrator.accuradio")));

							}
						}
					}
				});
				// "Remind me" leaves has_rated untouched, so the prompt returns at the next
				// multiple of three.
				builder.setNeutralButton("Remind me", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
					}
				});
				// Declining stores the same "yes" as rating, so the user is not asked again.
				builder.setNegativeButton("No thanks", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						SharedPreferences.Editor ee = final_sp.edit();
						ee.putString("has_rated", "yes");
						ee.commit();///saves input data with success/fail status
					}
				});
				AlertDialog dialog = builder.create();
				dialog.show();
			}
			else{
				// The one-time notice can appear only on openings without the rating prompt. Its
				// flag is saved before the dialog shows, so it never repeats even if dismissed;
				// e.g. the first logged-in opening (count 1) shows it.
				if(!sharedPrefs.getBoolean("alert", false)) {
					SharedPreferences.Editor f = sharedPrefs.edit();
					f.putBoolean("alert", true);
					f.commit();///saves input data with success/fail status
					MaterialDialog alertDialog = new MaterialDialog.Builder(this)
						.content(Html.fromHtml("<html><body> <p>Dear Listener, </p><p>AccuRadio has updated its <a href=\"https://support.example/privacy-policy\" target=\"_blank\">Privacy Policy</a> to implement changes required by the EU's \"General Data Protection Regulation (GDPR)\" effective today. If you reside in the EU/EEA, you may now elect to prohibit us from collecting any personal information about you. If you don't reside in the EU/EEA, AccuRadio nonetheless hopes that you review the updated Privacy Policy, as certain other updates apply to all listeners.</p><p>If you reside in the EU/EEA and want to elect to prohibit personal data collection, please contact our <a href=\"https://support.example/requests/new\" target=\"_blank\">Help Desk</a>. If you're an EU/EEA listener who prefers to receive more relevant ads from us, you also must elect to continue this arrangement, but we will inform you shortly about your method for making your election.</p><p>Please refer to our <a href=\"https://support.example/privacy-policy\" target=\"_blank\">Privacy Policy</a>  for details about the new GDPR rules, as well as other details about our data collection protocols.</p><p>Keep listening and enjoying AccuRadio!</p></body></html>"))
						.positiveText("OK")
						.show();
				}
			}
		}
		mAppSectionsPagerAdapter =  new AppSectionsPagerAdapter(getSupportFragmentManager());

    }


}
