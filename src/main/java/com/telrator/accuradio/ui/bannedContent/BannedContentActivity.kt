/*
 * This screen lists the songs or artists banned in the current channel and lets each one be
 * unbanned. onCreate reads the stored user id and csrf value and the "param" extra, which picks
 * the list type and title. onResume then gets the channel and track from SongStatusHelper,
 * registers a local broadcast receiver, builds a fresh adapter, observes the view model's three
 * LiveData streams and asks it for the list. onPause undoes the receiver and the observers, so the
 * two methods must stay paired.
 */
package com.telrator.accuradio.ui.bannedContent

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.ActionBar
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelProviders
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.analytics.HitBuilders
import com.telrator.accuradio.AccuRadioApplication
import com.telrator.accuradio.R
import com.telrator.accuradio.adapter.BannedContentAdapter
import com.telrator.accuradio.communication.SongStatusHelper
import com.telrator.accuradio.framework.client.AccuRadioRetrofit
import com.telrator.accuradio.model.Track
import com.telrator.accuradio.repository.AccuRadioRepository
import com.telrator.accuradio.repository.AccuRadioRepositoryImpl
import com.telrator.accuradio.ui.player.PlayerMenuBaseActivity

class BannedContentActivity : PlayerMenuBaseActivity() {

    lateinit var songHelper: SongStatusHelper
    lateinit var adapter: BannedContentAdapter

    override var USERID: String? = null
    var bannedType: String? = null
    var CSRF: String? = null
    var o: HashMap<String, String>? = null


    override var isChannelFavorite: Boolean = false

    /**
     * The factory builds a repository over the url-encoded Retrofit instance configured from
     * default shared preferences. ViewModelProviders calls it only when this activity has no
     * stored instance yet, so the same view model survives configuration changes.
     */
    private val viewModel : BannedContentViewModel by lazy {
       ViewModelProviders.of(this,object : ViewModelProvider.Factory{
            override fun <T : ViewModel> create(modelClass: Class<T>): T {
                val retrofit = AccuRadioRetrofit.getUrlEncodedRetrofitInstance(PreferenceManager.getDefaultSharedPreferences(this@BannedContentActivity))
                val repository : AccuRadioRepository = AccuRadioRepositoryImpl(retrofit)
                return BannedContentViewModel(repository) as T
            }

        }).get(BannedContentViewModel::class.java)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The custom toolbar layout is applied only when the theme supplies an action bar.
        if (supportActionBar != null) {
            supportActionBar!!.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM)
            supportActionBar!!.setCustomView(R.layout.custom_toolbar)
        }

        val tracker = (application as AccuRadioApplication).defaultTracker
        tracker?.setScreenName("Banned Content")
        tracker?.send(HitBuilders.ScreenViewBuilder().build())
        setContentView(R.layout.activity_banned)
        val prefs = PreferenceManager.getDefaultSharedPreferences(applicationContext)
        // Both values are null when never stored, and a null USERID is passed as is to the load
        // and unban requests.
        CSRF = prefs.getString("csrf", null)
        USERID = prefs.getString("user_id", null)
        bannedType = intent.getStringExtra("param")
        // Only the exact value "artists" picks the artist title; any other value, including a
        // missing extra, shows the songs title.
        if (bannedType == "artists") {
            findViewById<TextView>(R.id.banned_title).setText(getString(R.string.banned_artist_in_channel))
        } else
            findViewById<TextView>(R.id.banned_title).setText(getString(R.string.banned_songs_in_channel))
    }
    
    override fun onResume() {
        super.onResume()
        // Set here because onPause unregisters through it, and onResume always runs before
        // onPause.
        mLocalBroadcastManager = LocalBroadcastManager.getInstance(this)
        songHelper = SongStatusHelper(this)
        val channelId = songHelper.getCurrentChannelId()
        // The player view model's channel id is replaced only when the helper knows a channel, so
        // an earlier value is kept otherwise.
        if (null != channelId)
            playerViewModel.channel_id = channelId
        val channel = songHelper.getCurrentChannel()
        findViewById<TextView>(R.id.channel_title).setText(channel)
        // The saved song is a fallback used only when no track is set yet, so a track already set
        // is not overwritten.
        if(playerViewModel.track.value == null){
        val song = songHelper.getSong()
            if(song!=null)
                playerViewModel.track.value = song
        }
        val mMessageFilter = IntentFilter()
        mMessageFilter.addAction("com.example.android.supportv4.STARTED")
        mMessageFilter.addAction("com.example.android.supportv4.PLAYLIST_FAIL")
        mMessageFilter.addAction("com.example.android.supportv4.UPDATE")
        mMessageFilter.addAction("com.example.android.supportv4.STOPPED")
        mMessageFilter.addAction("com.telrator.accuradio.playercommand.COVER_DOWNLOADED")
        mMessageFilter.addAction("com.telrator.accuradio.playercommand.ADSWIZZ")

        // This must run before the observers below, because they call the adapter. Each resume
        // starts from an empty adapter, and the request at the end of onResume fills it again.
        setAdapter()
        mLocalBroadcastManager.registerReceiver(mReceiver, mMessageFilter)

        viewModel.requestError.observe(this, Observer {
            // No list comes with it (as when the last item is unbanned), so the old rows go.
            adapter.removeItems()
            findViewById<TextView>(R.id.no_banned).apply {
                // With bannedType "artists" the text is the no_banned string, then "artists", then
                // the found_in_this_channel string, joined by spaces.
                text = getString(R.string.no_banned) + " " + bannedType + " " + getString(R.string.found_in_this_channel)
                visibility = View.VISIBLE
            }
        })

        viewModel.showSpinner.observe(this, Observer { showSpinner ->
            findViewById<LinearLayout>(R.id.progress_bar_layout).apply {
                // A null value hides the spinner just as false does.
                visibility = if(showSpinner == true) View.VISIBLE else View.GONE
            }
        })

        // Null responses are ignored and leave the current rows in place.
        viewModel.contentResponse.observe(this, Observer { response ->
            response?.let {
                adapter.addItems(it)
            }
        })

        viewModel.getBannedContent(playerViewModel.channel_id,bannedType, USERID)

    }

    /**
     * The genre picker and close-player items are hidden on this screen.
     */
    override fun customMenuSettings() {
        menu?.findItem(R.id.menu_select_genre)?.isVisible = false
        menu?.findItem(R.id.menu_close_player)?.isVisible = false

    }

    override fun onPause() {

        super.onPause()
        mLocalBroadcastManager.unregisterReceiver(mReceiver)
        // onResume observes these again, so they do not stack up across resumes.
        viewModel.requestError.removeObservers(this)
        viewModel.showSpinner.removeObservers(this)
        viewModel.contentResponse.removeObservers(this)

    }

    /**
     * Of the registered actions, only the cover and ad actions are handled here: each puts the
     * broadcast's track into the player view model, and an intent without a track changes nothing.
     */
    var mReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {

                when (intent.action) {
                    "com.telrator.accuradio.playercommand.COVER_DOWNLOADED" -> intent.getParcelableExtra<Track?>("track")?.let{
                        playerViewModel.track.value = it
                    }
                    "com.telrator.accuradio.playercommand.ADSWIZZ" -> intent.getParcelableExtra<Track?>("track")?.let{
                        playerViewModel.track.value = it
                    }
                }
            }
        }


    private fun setAdapter(){
        findViewById<RecyclerView>(R.id.recycler_view).apply {
            layoutManager = LinearLayoutManager(this@BannedContentActivity)
        }


        // Each row click sends the item's id oid, which may be null, together with the current
        // channel, list type and user id to the unban request.
        adapter = BannedContentAdapter(ArrayList(), {
            viewModel.unbanContent(playerViewModel.channel_id,bannedType,USERID,it.id?.oid)
        })
        findViewById<RecyclerView>(R.id.recycler_view).adapter = adapter
    }

}
