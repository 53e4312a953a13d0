/*
 * Shows channel search results for the query passed in the launching intent, with a mini player
 * bar that follows the current playback. onCreate reads the intent extras, builds the list
 * adapter, asks SearchChannelViewModel for matching channels and observes its LiveData. Tapping a
 * channel requests a channel pointer from the view model, and that pointer's arrival opens the
 * player. The player bar is filled from SongStatusHelper in onResume and kept current by local
 * broadcasts handled in mReceiver. The receiver, getStatusTrack and updatePlayerStatusBar share
 * the track field, and the receiver is registered in onCreate and unregistered in onDestroy.
 */
package com.telrator.accuradio.ui.channels

import android.app.SearchManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelProviders
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.gms.analytics.HitBuilders
import com.telrator.accuradio.AccuRadioApplication
import com.telrator.accuradio.R
import com.telrator.accuradio.adapter.GeneralChannelAdapter
import com.telrator.accuradio.communication.SongStatusHelper
import com.telrator.accuradio.framework.client.AccuRadioRetrofit
import com.telrator.accuradio.model.Track
import com.telrator.accuradio.repository.AccuRadioRepository
import com.telrator.accuradio.repository.AccuRadioRepositoryImpl
import com.telrator.accuradio.ui.NavigatorActivity
import com.telrator.accuradio.ui.common.BaseActivity
import com.telrator.accuradio.ui.common.ParamEnum
import com.telrator.accuradio.ui.player.PlayerActivity
import com.telrator.accuradio.utils.GlideModule

class SearchChannelActivity : BaseActivity(), SwipeRefreshLayout.OnRefreshListener {

    /**
     * Set from the "param" intent extra in onCreate.
     */
    var param: String? = null
    /**
     * Search query from the "name" intent extra, or null when the extra is absent; it is sent to
     * getChannels both on create and on every pull-to-refresh.
     */
    var name: String? = null
    /**
     * Last known track, written by COVER_DOWNLOADED broadcasts and by getStatusTrack; the UPDATE
     * branch of mReceiver and getStatusTrack read it to decide whether the track is an ad.
     */
    var track: Track? = null

    var songStatusHelper: SongStatusHelper? = null


    /**
     * Assigned in setAdapter, which onCreate runs before it registers the observer that calls
     * addItems.
     */
    lateinit var adapter: GeneralChannelAdapter
    var CSRF: String? = null
    /**
     * Read from the "user_id" preference and sent with every channel pointer request made from the
     * adapter's click callback.
     */
    var USERID: String? = null

    /**
     * Stays null until the end of onCreate; it both receives player events and sends the resume
     * and stop commands from the bar's buttons.
     */
    var mLocalBroadcastManager: LocalBroadcastManager? = null

    /**
     * Translates player broadcasts into the state of the bar's pause and resume icons and into its
     * text and image.
     */
    private val mReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                "com.example.android.supportv4.UPDATE" -> {
                    val paused = intent.getBooleanExtra("paused", false)
                    // Only toggles icons when a track with a non-blank title is known and is not
                    // an ad, so during an ad both icons stay hidden as updatePlayerStatusBar left
                    // them; paused=true shows the resume icon.
                    if (!track?.title.isNullOrBlank() && track?.isAd != true) {
                        if (paused)
                        {
                            findViewById<ImageView>(R.id.playerStatusPause)?.visibility = View.GONE
                            findViewById<ImageView>(R.id.playerStatusResume)?.visibility = View.VISIBLE
                        }
                        else
                        {
                            findViewById<ImageView>(R.id.playerStatusResume)?.visibility = View.GONE
                            findViewById<ImageView>(R.id.playerStatusPause)?.visibility = View.VISIBLE
                        }
                    }
                }
                "com.example.android.supportv4.STARTED" -> {
                    // A start event shows the pause icon for non-ad tracks but does not store the
                    // track.
                    intent.getParcelableExtra<Track>("track")?.let { track ->
                        if (!track.isAd) {
                            findViewById<ImageView>(R.id.playerStatusPause)?.visibility = View.VISIBLE
                            findViewById<ImageView>(R.id.playerStatusResume)?.visibility = View.GONE
                        }
                    }
                }
                "com.example.android.supportv4.STOPPED" -> {
                    // A stop event shows the resume icon regardless of track or ad state.
                    findViewById<ImageView>(R.id.playerStatusPause)?.visibility = View.GONE
                    findViewById<ImageView>(R.id.playerStatusResume)?.visibility = View.VISIBLE
                }
                "com.telrator.accuradio.playercommand.COVER_DOWNLOADED" -> {
                    // Stored so that later UPDATE broadcasts check the ad flag and title of this
                    // track.
                    intent.getParcelableExtra<Track>("track")?.let { track ->
                        this@SearchChannelActivity.track = track
                        updatePlayerStatusBar(track)
                    }
                }
                "com.telrator.accuradio.playercommand.ADSWIZZ" -> {
                    // The ad event refreshes the bar without replacing the track field, so the
                    // track field keeps whatever track was set before.
                    intent.getParcelableExtra<Track>("track")?.let { track ->
                        updatePlayerStatusBar(track)
                    }
                }
            }
        }
    }


    /**
     * Created on the first access in onCreate; the factory builds a repository over the
     * URL-encoded Retrofit instance configured from the default shared preferences, and it runs
     * only when the provider holds no SearchChannelViewModel for this activity yet.
     */
    private val viewModel by lazy {
        ViewModelProviders.of(this, object : ViewModelProvider.Factory {
            override fun <T : ViewModel> create(modelClass: Class<T>): T {
                val sharedPref = PreferenceManager.getDefaultSharedPreferences(this@SearchChannelActivity)
                val repository: AccuRadioRepository =
                        AccuRadioRepositoryImpl(AccuRadioRetrofit.getUrlEncodedRetrofitInstance(sharedPref))
                @Suppress("UNCHECKED_CAST")
                return SearchChannelViewModel(repository) as T
            }
        }).get(SearchChannelViewModel::class.java)
    }

    /**
     * Binds the SearchView to the searchable configuration; submitting a query starts a new
     * SearchChannelActivity with param "search" and the query as name, so each search adds another
     * instance instead of reloading this one.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        val inflater = menuInflater
        inflater.inflate(R.menu.activity_genre, menu)

        val manager = getSystemService(Context.SEARCH_SERVICE) as SearchManager

        // Find the MenuItem that represents the action view.
        val menuItem = menu.findItem(R.id.menu_search)

        // Get the SearchView and set the searchable configuration.
        val searchView = menuItem.actionView as SearchView?
        searchView!!.setSearchableInfo(manager.getSearchableInfo(componentName))
        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String): Boolean {
                val search = Intent(applicationContext, SearchChannelActivity::class.java)
                search.putExtra("param", "search")
                search.putExtra("name", query)
                startActivityForResult(search, 0)
                return true
            }

            // Returning true consumes text changes, so typing alone triggers no search.
            override fun onQueryTextChange(newText: String): Boolean {
                return true
            }
        })
        return true
    }

    /**
     * Unregisters the receiver so broadcasts stop reaching this finished activity, and detaches
     * the adapter from the list.
     */
    override fun onDestroy() {
        super.onDestroy()
        mLocalBroadcastManager?.unregisterReceiver(mReceiver)
        findViewById<RecyclerView>(R.id.recycler_view).adapter = null
    }

    /**
     * setContentView must run before any findViewById, and setAdapter must run before the channel
     * observer is registered because that observer calls adapter.addItems.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_search_channel)
        val sharedPref = PreferenceManager.getDefaultSharedPreferences(this)
        CSRF = sharedPref.getString("csrf", null)
        USERID = sharedPref.getString("user_id", null)
        songStatusHelper = SongStatusHelper(applicationContext)
        supportActionBar?.setDisplayShowHomeEnabled(true)

        intent.let {
            param = it.getStringExtra("param")
            name = it.getStringExtra("name")
        }
        setAdapter()
        viewModel.getChannels(name)
        viewModel.channelResponse.observe(this, Observer { channelsResponse ->
            channelsResponse?.let {
                // An empty or null result leaves the list as it was; only non-empty lists reach
                // the adapter.
                if (it.isNotEmpty())
                    adapter.addItems(it)
            }
        })
        viewModel.pointerResponse.observe(this, Observer { pointerResponse ->
            pointerResponse?.let {
                // The third argument falls back to an empty string when the pointer has no name,
                // while the fourth passes the name as is, possibly null.
                openPlayer(
                        it._id?.oid,
                        ParamEnum.search,
                        it.name ?: "",
                        it.name,
                        it.original_id,
                        it.ando,
                        first_artist = it.first_artist
                )
                sendTrackerPlayerLaunch((application as AccuRadioApplication).defaultTracker, it.name)
            }
        })
        viewModel.showSpinner.observe(this, Observer { showSpinner ->
            findViewById<ProgressBar>(R.id.progress_bar).visibility = if (showSpinner == true) View.VISIBLE else View.GONE

            findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout)?.isRefreshing = showSpinner
        })
        viewModel.isOnline.observe(this, Observer {
            // Only an explicit false shows the alert; true or null shows nothing.
            if (it == false) {
                showAlert(getString(R.string.connection_failure))
            }
        })

        (application as AccuRadioApplication).defaultTracker?.apply {
            setScreenName("Search Channel")
            send(HitBuilders.ScreenViewBuilder().build())
        }

        // The whole bar opens the player screen, and the two icons below handle playback commands
        // separately.
        findViewById<View>(R.id.search_player_bar)?.setOnClickListener {
            Intent(applicationContext, PlayerActivity::class.java).also {
                startActivity(it)
            }
        }
        // Icons are swapped right away, before any player broadcast confirms the change.
        findViewById<ImageView>(R.id.playerStatusResume)?.setOnClickListener {
            mLocalBroadcastManager?.sendBroadcast(Intent("com.telrator.accuradio.playercommand.RESUME_PLAYBACK"))
            findViewById<ImageView>(R.id.playerStatusPause)?.visibility = View.VISIBLE
            findViewById<ImageView>(R.id.playerStatusResume)?.visibility = View.GONE
        }
        findViewById<ImageView>(R.id.playerStatusPause)?.setOnClickListener {
            mLocalBroadcastManager?.sendBroadcast(Intent("com.telrator.accuradio.playercommand.STOP_PLAYBACK"))
            findViewById<ImageView>(R.id.playerStatusPause)?.visibility = View.GONE
            findViewById<ImageView>(R.id.playerStatusResume)?.visibility = View.VISIBLE
        }

        // Registering this late means the receiver cannot fire before the views and the view model
        // observers exist.
        mLocalBroadcastManager = LocalBroadcastManager.getInstance(this)
        // Locally register the mReceiver using a LocalBroadcastManager
        val mMessageFilter = IntentFilter()
        mMessageFilter.addAction("com.example.android.supportv4.STARTED")
        mMessageFilter.addAction("com.example.android.supportv4.PLAYLIST_FAIL")
        mMessageFilter.addAction("com.example.android.supportv4.UPDATE")
        mMessageFilter.addAction("com.example.android.supportv4.STOPPED")
        mMessageFilter.addAction("com.telrator.accuradio.playercommand.COVER_DOWNLOADED")
        mMessageFilter.addAction("com.telrator.accuradio.playercommand.ADSWIZZ")
        mLocalBroadcastManager?.registerReceiver(mReceiver, mMessageFilter)
    }

    /**
     * For an ad both icons are hidden and placeholder texts replace title and artist; for other
     * tracks icon visibility is left unchanged here and is set by getStatusTrack or the
     * broadcasts, while the cover image is loaded in both cases.
     */
    fun updatePlayerStatusBar(track: Track) {
        val isAd = track.isAd
        val image = track.imageUrl
        // hide the pause and resume icons when the track is an ad
        if (isAd) {
            findViewById<ImageView>(R.id.playerStatusPause)?.visibility = View.GONE
            findViewById<ImageView>(R.id.playerStatusResume)?.visibility = View.GONE
        }
        // update the texts and image
        findViewById<TextView>(R.id.playerTrackText)?.text = if (isAd) getString(R.string.ads) else track.title
        findViewById<TextView>(R.id.playerTextArtist)?.text = if (isAd) getString(R.string.music_resume_shortly) else track.track_artist
        GlideModule.loadImage(this, image, findViewById<ImageView>(R.id.playerImage))
    }

    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        super.onPrepareOptionsMenu(menu)

        return true
    }

    /**
     * The refresh listener is attached and the bar re-synced every time the activity returns to
     * the foreground, because playback may have changed while another screen was shown.
     */
    override fun onResume() {
        super.onResume()
        findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout)?.setOnRefreshListener(this)
        getStatusTrack()
    }

    /**
     * Pull-to-refresh repeats the same query stored in name.
     */
    override fun onRefresh() {
        viewModel.getChannels(name)
    }

    /**
     * Only the now-playing item is handled here; all other items go to the superclass.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.menu_now_playing) {

            val intent = Intent(applicationContext, PlayerActivity::class.java)
            startActivity(intent)

            return true
        } else {
            return super.onOptionsItemSelected(item)
        }
    }

    /**
     * super runs first and finishes this activity, then NavigatorActivity is brought forward and
     * CLEAR_TOP removes any activities above it in the task.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        val intent = Intent(applicationContext, NavigatorActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        startActivity(intent)
    }

    /**
     * A channel tap only starts the pointer request; the player opens later, from the
     * pointerResponse observer in onCreate.
     */
    private fun setAdapter() {
        findViewById<RecyclerView>(R.id.recycler_view).layoutManager = LinearLayoutManager(baseContext)
        // set adapter
        adapter = GeneralChannelAdapter(ArrayList()) { channel ->
            viewModel.getChannelPointer(channel._id?.oid, channel.name, USERID, channel.first_artist)
        }
        findViewById<RecyclerView>(R.id.recycler_view).adapter = adapter
    }

    /**
     * A null status hides the bar and skips the icons. For example, if the status is true and the
     * stored song is not an ad, the bar is shown, filled from the song, and the pause icon is made
     * visible. If the song is an ad, the method returns before the icons, so both stay hidden.
     */
    private fun getStatusTrack() {
        if (songStatusHelper?.getStatus() == null) {
            findViewById<View>(R.id.search_player_bar)?.visibility = View.GONE
        } else {
            findViewById<View>(R.id.search_player_bar)?.visibility = View.VISIBLE
            songStatusHelper?.getSong()?.let { song ->
                this.track = song
                updatePlayerStatusBar(song)
            }
        }
        if (track?.isAd == true) return
        val status = songStatusHelper?.getStatus() ?: return
        if (status) {
            findViewById<ImageView>(R.id.playerStatusPause)?.visibility = View.VISIBLE
            findViewById<ImageView>(R.id.playerStatusResume)?.visibility = View.GONE
        } else {
            findViewById<ImageView>(R.id.playerStatusPause)?.visibility = View.GONE
            findViewById<ImageView>(R.id.playerStatusResume)?.visibility = View.VISIBLE
        }
    }

    /**
     * Detaches the adapter as in onDestroy, so the list releases it whichever of the two callbacks
     * runs first.
     */
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        findViewById<RecyclerView>(R.id.recycler_view).adapter = null
    }
}
