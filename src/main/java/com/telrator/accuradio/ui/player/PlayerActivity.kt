/*
 * Drives the player screen. It starts MusicService or reattaches to it, mirrors the playback state
 * that comes back over local broadcasts, and lets the user rate, ban, skip, pause, share and set a
 * sleep timer. onResume rebuilds the helpers, restores the current track from SongStatusHelper,
 * attaches LiveData observers and registers mReceiver through playerListeners; onPause undoes most
 * of that, so the two must stay paired. User actions leave either as view-model calls, whose
 * results return through observed LiveData, or as command broadcasts to the service, whose replies
 * switch the layout between loading, track, ad and paused states. The loadingState and
 * isFirstTimeLoading flags are shared across these paths and decide which updates and which
 * startup branch run.
 */
package com.telrator.accuradio.ui.player

import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.graphics.Color
import android.app.Dialog
import android.os.Build
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RatingBar
import android.widget.TextView

import androidx.appcompat.app.ActionBar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelProviders
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.preference.PreferenceManager

import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.analytics.HitBuilders
import com.telrator.accuradio.AccuRadioApplication
import com.telrator.accuradio.R
import com.telrator.accuradio.communication.SongStatusHelper
import com.telrator.accuradio.communication.TrackEndingStatus
import com.telrator.accuradio.communication.TrackHistoryHelper
import com.telrator.accuradio.enum_.Banned
import com.telrator.accuradio.enum_.PlayListResponse
import com.telrator.accuradio.enum_.ResponseStatus
import com.telrator.accuradio.model.Track
import com.telrator.accuradio.service.MusicService
import com.telrator.accuradio.ui.common.CustomDialog
import com.telrator.accuradio.ui.common.ResizableImageView
import com.telrator.accuradio.utils.GlideModule
import com.telrator.accuradio.utils.Utils
import com.telrator.accuradio.framework.client.AccuRadioRetrofit
import com.telrator.accuradio.repository.AccuRadioRepository
import com.telrator.accuradio.repository.AccuRadioRepositoryImpl

import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

import kotlin.math.roundToInt

/**
 * Milliseconds the skip button stays disabled after a new track's cover arrives, so 5000 means no
 * skipping during the first five seconds of each track.
 */
const val SKIP_DELAY = 5000L

class PlayerActivity : PlayerMenuBaseActivity() {
    /**
     * Created on first use by a factory that wires PlayerViewModel to a repository built on the
     * URL-encoded Retrofit client read from the default shared preferences; ViewModelProviders
     * keeps one instance for this activity across configuration changes.
     */
    private val viewModel: PlayerViewModel by lazy {
        val factory = object : ViewModelProvider.Factory{
            override fun <T : ViewModel> create(modelClass: Class<T>): T {
                val repository: AccuRadioRepository = AccuRadioRepositoryImpl(
                    AccuRadioRetrofit.getUrlEncodedRetrofitInstance(
                        PreferenceManager.getDefaultSharedPreferences(this@PlayerActivity)
                    )
                )
                // Unchecked cast; the factory is local and is only asked for PlayerViewModel by
                // the get call below.
                return PlayerViewModel(repository) as T
            }
        }

        ViewModelProviders.of(this, factory).get(PlayerViewModel::class.java)
    }
    var rankDialog: Dialog? = null
    private var audioPlayerServiceBinder: MusicService.AudioPlayerServiceBinder? = null
    private var serviceBound = false //Whether the service is bound to the activity
    var changeChannel: Boolean? = null //This one is used to determine whether to start a new playlist or resume the old one
    /**
     * Set true by the LOADING broadcast and false by STARTED, ADSWIZZ and STOPPED; while it is
     * true, songPaused returns early so the loading layout is not overwritten.
     */
    var loadingState = false
    /**
     * Last rating loaded for the track or accepted by the server; the rating bar falls back to it
     * when a rating request fails.
     */
    private var previousRatingValue = 0f
    var skipCount = 0f
    var countDownTimer: CountDownTimer? = null
    lateinit var songHelper: SongStatusHelper
    private lateinit var trackHistoryHelper: TrackHistoryHelper
    var first_artist: String? = null
    /**
     * True from onCreate until the first startTrackPlay completes, so the channel-change branches
     * there run once per activity instance rather than on every resume.
     */
    var isFirstTimeLoading = false
    private var banDialog: CustomDialog? = null
    private var errorDialog: CustomDialog? = null
    private var connectionErrorDialog: CustomDialog? = null

    override var USERID: String? = null
    override var isChannelFavorite = false

    private val PERMISSIONS_REQUEST_RECORD_AUDIO: Int = 1
    val TAG = javaClass.name

    /**
     * Sets up only the layout and toolbar; all player wiring happens in onResume, so it is rebuilt
     * each time the screen comes back.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_player)
        isFirstTimeLoading = true

        //toolbar setup
        supportActionBar?.apply {
            setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM)
            setCustomView(R.layout.custom_toolbar)
            elevation = 0F
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            checkPermission()
        }


    }

    override fun onResume() {
        super.onResume()
        // Marks the view model online and shows the loading layout before anything is known about
        // the current track.
        viewModel.setOnlineTrue()

        loadingState()

        val app = applicationContext as? AccuRadioApplication
        if (app != null) {
            // A positive value held by the application means a sleep timer is still running, so
            // the on-screen countdown is restarted from it.
            val mins = app.getTimer()
            if (mins > 0) {
                setCountDownTimer(mins)
            }
        }

        // songHelper and trackHistoryHelper are lateinit and first assigned here, so nothing may
        // use them before the first onResume.
        songHelper = SongStatusHelper(this)
        trackHistoryHelper = TrackHistoryHelper(this)

        songHelper.getCurrentChannelId()?.let { viewModel.channel_id = it }
        findViewById<TextView>(R.id.channel_title).apply {
            text = songHelper.getCurrentChannel()
        }

        // onPause clears the track LiveData, so it is refilled from the saved song unless
        // something newer has already been posted.
        viewModel.track.apply {
            if(value == null) {
               songHelper.getSong()?.let { value = it }
            }
        }

        // Read before playerListeners because startTrackPlay branches on changeChannel, and
        // first_artist is forwarded to the service.
        changeChannel = songHelper.getChannelChange()
        first_artist = intent.getStringExtra("first_artist")

        // Registers mReceiver, sets the click listeners and starts or reattaches playback; onPause
        // unregisters the receiver, so this has to run on every resume.
        playerListeners(intent)

        viewModel.rateInfo.observe(this, Observer {
            it?.let {
                // A negative rating is shown as 0 and also becomes the fallback value for failed
                // rating requests.
                previousRatingValue = it.rating.coerceAtLeast(0F)
                findViewById<RatingBar>(R.id.rating_bar)?.rating = previousRatingValue
            }
        })

        viewModel.isOnline.observe(this, Observer {
            if(it == false)
                showAlert(getString(R.string.connection_failure))
        })

        // The value pairs a request status with what was banned; on failure only the alert is
        // shown and the value is reset.
        viewModel.bannedResponse.observe(this, Observer {
            it?.let { res ->
                if(res.first == ResponseStatus.Failure) {
                    showAlert(getString(R.string.connection_failure))
                    viewModel.bannedResponse.value = null
                    return@let
                }

                // On success the ban dialog closes, the player hides while the service loads, the
                // ending status is set to bant or bana, and NEW_PLAYLIST asks the service to move
                // past the banned item.
                banDialog?.dialog?.cancel()

                itemsVisible(false)
                setTimerVisible(countDownTimer != null)

                // send banned status to the player
                trackHistoryHelper.setEndingStatus(if (res.second == Banned.Track) TrackEndingStatus.bant
                else TrackEndingStatus.bana)
                mLocalBroadcastManager.sendBroadcast(Intent("com.telrator.accuradio.playercommand.NEW_PLAYLIST"))

                if(res.second == Banned.Track)
                    showAlert("You've banned '${viewModel.track.value?.title}' from this channel")
                else
                    showAlert("You've banned ${viewModel.track.value?.track_artist} from this channel")

                // Reset so that LiveData does not replay the same ban to the observer attached on
                // the next onResume.
                viewModel.bannedResponse.value = null
            }
        })

        // Rating results arrive as integer codes, which setRatingResponse interprets.
        viewModel.ratingResponse.observe(this, Observer {
            it?.let(::setRatingResponse)
        })

        // The favourite state is refreshed only once the options menu exists.
        menu?.let { checkChannelFavorite() }
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // Replaces the stored intent so the next onResume reads extras such as first_artist from
        // the newest launch.
        setIntent(intent)
    }

    //re-attach observers after returning from the content activity
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQUEST_CODE_CONTENT_ACTIVITY) {
            setObserverListeners()
        }
    }

    /**
     * Clears LiveData values that would otherwise replay stale results when observed again,
     * removes observers that onResume adds again, and unregisters mReceiver so broadcasts are not
     * handled while the screen is hidden.
     */
    override fun onPause() {
        super.onPause()

        viewModel.track.value = null

        findViewById<AdView>(R.id.adView)?.pause()
        viewModel.rateInfo.value = null
        mLocalBroadcastManager.unregisterReceiver(mReceiver)
        viewModel.ratingResponse.removeObservers(this@PlayerActivity)
        viewModel.ratingResponse.value = null
        viewModel.isOnline.removeObservers(this@PlayerActivity)
        viewModel.bannedResponse.removeObservers(this@PlayerActivity)
        viewModel.favoriteStatusResponse.removeObservers(this)
        viewModel.isFavorite.removeObservers(this@PlayerActivity)
        playerViewModel.isFavorite.value = null
    }

    override fun onDestroy() {
        super.onDestroy()

        Log.d(TAG, "destroy")
        findViewById<AdView>(R.id.adView)?.destroy()

        cancelTimer()

        // unbindService throws IllegalArgumentException when the connection is not bound, so the
        // binder calls and the unbind are guarded and failures are only logged.
        try {
            audioPlayerServiceBinder?.onPlayerDestroyed()
            audioPlayerServiceBinder?.unbindActivityFromAdman()
            unbindService(connection)
        } catch (e: Exception) {
            Log.e(TAG, e.message ?: "")
        }
    }

    /**
     * Replaces any running timer. The minutes are saved, the inherited runnable is scheduled on a
     * fresh single-thread executor after that many minutes, and the value is stored in the
     * application. The countdown receives milliseconds, so 15 minutes becomes 15 * 60 * 1000 =
     * 900000.
     */
    override fun setTimer(mins: Int) {
        cancelTimer()
        songHelper.putSleepTimerValue(mins)
        scheduler = Executors.newScheduledThreadPool(1);
        scheduledFuture = scheduler?.schedule(runnable, mins.toLong(), TimeUnit.MINUTES)
        (application as AccuRadioApplication).setTimer(mins.toLong())
        setCountDownTimer((mins * 60 * 1000).toLong())
    }

    override fun cancelTimer() {
        // Saves -1 as the timer value, cancels the scheduled task with interruption and shuts the
        // executor down before the timer UI is hidden.
        songHelper.putSleepTimerValue(-1)
        scheduledFuture?.cancel(true)
        scheduler?.shutdownNow()
        scheduler = null
        setTimerVisible(false)
        cancelCountDownTimer()
    }

    /**
     * Recursively sets every descendant of vg to VISIBLE or INVISIBLE, and INVISIBLE keeps each
     * view's space in the layout. Callers re-show specific views, such as the sleep timer, after
     * hiding everything.
     */
    private fun itemsVisible(mode: Boolean = true, vg: ViewGroup = findViewById<ConstraintLayout>(R.id.player_layout)) {
        for (i in 0..vg.childCount - 1) {
            vg.getChildAt(i).apply {
                visibility = if (mode) View.VISIBLE else View.INVISIBLE
                if(this is ViewGroup) {
                    itemsVisible(mode, this)
                }
            }
        }
    }

    /**
     * Reads the user id that the rating and ban calls send, registers mReceiver for the service's
     * status actions, starts or reattaches playback and installs the click listeners.
     */
    private fun playerListeners(@Suppress("UNUSED_PARAMETER") intent: Intent) {
        //enable tracking of google analytics for PlayerActivity
        val tracker = (application as AccuRadioApplication).defaultTracker
        tracker?.send(HitBuilders.ScreenViewBuilder().setNewSession().build())

        //setup of local broadcast manager listener
        USERID = PreferenceManager.getDefaultSharedPreferences(applicationContext)
                .getString("user_id", null)
        mLocalBroadcastManager = LocalBroadcastManager.getInstance(this)
        val messageFilter = IntentFilter()
        messageFilter.addAction("com.example.android.supportv4.STARTED")
        messageFilter.addAction("com.example.android.supportv4.LOADING")
        messageFilter.addAction("com.example.android.supportv4.PLAYLIST_FAIL")
        messageFilter.addAction("com.example.android.supportv4.UPDATE")
        messageFilter.addAction("com.example.android.supportv4.STOPPED")
        messageFilter.addAction("com.telrator.accuradio.playercommand.COVER_DOWNLOADED")
        messageFilter.addAction("com.telrator.accuradio.playercommand.ADSWIZZ")
        messageFilter.addAction("com.telrator.accuradio.playercommand.PLAYER_STATE_CHANGED")
        mLocalBroadcastManager.registerReceiver(mReceiver, messageFilter)

        startTrackPlay()

        findViewById<ImageButton>(R.id.skipPlayback).setOnClickListener { skipSongClickListener() }
        findViewById<ImageButton>(R.id.track_resume).setOnClickListener { resumeClickListener() }
        findViewById<ImageButton>(R.id.track_pause).setOnClickListener { pauseClickListener() }
        findViewById<ImageButton>(R.id.banButton).setOnClickListener { banButtonClickListener() }

        findViewById<RatingBar>(R.id.rating_bar)
                .setOnRatingBarChangeListener { _, _, fromUser ->
                    if (fromUser) {
                        setRating()
                    }
                }

        findViewById<ImageButton>(R.id.share_button).setOnClickListener { shareChannel() }

        findViewById<LinearLayout>(R.id.sleep_timer_layout).setOnClickListener { sleepTimerView() }
        setGoogleAds()
    }

    private fun shareChannel() {
        // Nothing is shared while an ad plays, or when no original channel id is saved.
        if(viewModel.isAd()) return

        val id: String? = songHelper.getCurrentOriginalChannelId()
        id?.let {
            val intent = Intent(Intent.ACTION_SEND)
            intent.type = "text/plain"
            intent.putExtra(Intent.EXTRA_SUBJECT, "'${songHelper.getCurrentChannel()} on AccuRadio.com")
            intent.putExtra(Intent.EXTRA_TEXT, "https://www.accuradio.com/channel/$id/")
            startActivity(Intent.createChooser(intent, "Share via"))
        }
    }

    /**
     * Sends the rating chosen by the user and reports it to analytics
     */
    private fun setRating() {
        // The float rating is rounded with roundToInt, so 3.5 becomes 4; a missing rating bar
        // sends 0.
        val rating = findViewById<RatingBar>(R.id.rating_bar)?.rating?.roundToInt() ?: 0
        viewModel.setRateSong(USERID, viewModel.track.value?._id?.oid, rating)
        val tracker = (application as AccuRadioApplication).defaultTracker
        tracker?.send(HitBuilders.EventBuilder()
                .setCategory("ui_action")
                .setAction("song_rating")
                .setLabel("$rating")
                .build())
    }

    /**
     * Play a new track
     */
    private fun startTrackPlay() {
        val isServiceRunning = Utils.isServiceRunning(this, MusicService::class.java)

        /* This statement block encompasses main flow for player management
         * it should be logically reachable with minimal effort
         * */
        if (isServiceRunning && changeChannel == true && isFirstTimeLoading) { //If user changed the channel we must start over, it is no longer
            //necessary to keep current track pointer, but obtain a brand new playlist
            songHelper.clear()
            // The running service is stopped before a new one starts so that the new start fetches
            // the new channel's playlist; the old track is recorded as ended by a channel change.
            stopService(Intent(this@PlayerActivity, MusicService::class.java))
            trackHistoryHelper.setEndingStatus(TrackEndingStatus.chan)
            startService()
        } else if (changeChannel == true && isFirstTimeLoading){
            songHelper.clear()
            startService()
        } else if (!isServiceRunning && changeChannel == false) { //Same channel without a running service: only the previous song is cleared
            songHelper.clearPrevSong()
            startService()
        } else {
            // Otherwise playback is reattached: the activity binds if it holds no binder, then
            // redraws from the saved song, treating a null status as playing.
            songHelper.getSong()?.let { song ->
                if(audioPlayerServiceBinder == null) {
                    bindService(Intent(this@PlayerActivity, MusicService::class.java),
                            connection, Context.BIND_AUTO_CREATE)
                }

                val isPaused = songHelper.getStatus() == false

                // A saved song titled "adman" gets only the ad control state, and this path
                // returns before isFirstTimeLoading is reset.
                if(song.title == "adman") {
                    songPaused(isPaused, isAd = true)
                    return
                } else if(song.isAd) {
                    adsPlaying(song)
                    songPaused(isPaused, isAd = true)
                } else {
                    setTrackInfoOnScreen(song)
                    songPaused(isPaused)
                }

            }
        }

        isFirstTimeLoading = false
    }

    /**
     * Starts MusicService for the current channel and binds to it
     */
    private fun startService() {
        // Channel id, first artist and the brand extras from the launching intent are passed to
        // MusicService; missing extras are stored as null.
        val arguments = Bundle().apply {
            putString("oid", viewModel.channel_id)
            putString("first_artist", first_artist)
            putString("brandGroup", intent.extras?.getString("brandGroup"))
            putString("brandParam", intent.extras?.getString("brandParam"))
        }
        val svc = Intent(this, MusicService::class.java).apply { putExtras(arguments) }
        startService(svc)
        // The service is bound only while no binder is held; the connection callback fills
        // audioPlayerServiceBinder.
        if(audioPlayerServiceBinder == null) {
            bindService(svc, connection, Context.BIND_AUTO_CREATE)
        }
        // Saves the playing status that startTrackPlay later reads to choose between the pause and
        // resume buttons.
        songHelper.setStatus(true)
    }

    /**
     * Method for banning the current artist or song
     */
    private fun banButtonClickListener() {
        // Each dialog button starts one of the two ban calls for the current track; their results
        // arrive through the bannedResponse observer set up in onResume.
        banDialog = CustomDialog(layoutInflater, this).create()
                .setTitle("Ban artist or song")
                .setSubTitle(getString(R.string.ban_content_question))
                .setPositiveButton("Ban song", false) {
                    viewModel.banTrack(USERID, viewModel.track.value?._id?.oid)
                }
                .setNegativeButton("Ban artist", false) {
                    viewModel.banArtist(USERID, viewModel.track.value?._id?.oid)
                }
                .setCancelButton("Cancel") { }
        banDialog?.show()
    }

    /**
     * Method which handles response after rating a song
     */
    private fun setRatingResponse(ratingsInt: Int) {
        // -1 and -2 are failure codes that restore the bar to previousRatingValue, 0 is ignored,
        // and any other value counts as accepted, so 4 becomes the new fallback of 4.0.
        when (ratingsInt) {
            -1 -> {
                findViewById<RatingBar>(R.id.rating_bar).rating = previousRatingValue
                showAlert(getString(R.string.connection_failure))
            }
            -2 -> {
                findViewById<RatingBar>(R.id.rating_bar).rating = previousRatingValue
                showAlert(getString(R.string.something_went_wrong))
            }
            0 -> {
            }
            else -> {
                previousRatingValue = ratingsInt.toFloat()
                showAlert(getString(R.string.rate_response))
            }
        }
    }

    /**
     * This method should process all playback status changes that happen
     * upon activity switch.
     * Based on that, main app interface elements should change their states
     * according to the status of the song playing/ pause.
     */
    private fun songPaused(isPaused: Boolean, isAd: Boolean = false) {
        // Ignored while loading so that a late status does not replace the loading layout.
        if (loadingState) return
        // A playing ad hides everything inside track_status, while a paused ad falls through and
        // shows the resume button.
        if(isAd && !isPaused) {
            itemsVisible(false, findViewById<ConstraintLayout>(R.id.track_status))
            return
        }

        findViewById<ImageButton>(R.id.track_resume).apply {
            visibility = if (isPaused) View.VISIBLE else View.GONE
        }

        findViewById<ImageButton>(R.id.track_pause).apply {
            visibility = if (!isPaused) View.VISIBLE else View.GONE
        }

        findViewById<ConstraintLayout>(R.id.track_status).apply {
            visibility = View.VISIBLE
        }

        findViewById<ConstraintLayout>(R.id.play_resume).apply {
            visibility = View.VISIBLE
        }
    }

    /**
     * This is the method which gets called in order to instruct MusicService
     * to stop playback.
     */
    private fun pauseClickListener() {
        mLocalBroadcastManager
            .sendBroadcast(Intent("com.telrator.accuradio.playercommand.STOP_PLAYBACK"))
    }

    /**
     * This is the method which gets called in order to instruct MusicService
     * to proceed with playback.
     */
    private fun resumeClickListener() {
        mLocalBroadcastManager
            .sendBroadcast(Intent("com.telrator.accuradio.playercommand.RESUME_PLAYBACK"))
    }

    /**
     * This is the method which gets called in order to instruct MusicService
     * to skip this song.
     */
    private fun skipSongClickListener() {
        // The ending status is stored before the command so the skip is recorded as the reason the
        // track ended; the loading layout then stays until COVER_DOWNLOADED arrives.
        trackHistoryHelper.setEndingStatus(TrackEndingStatus.skip)
        mLocalBroadcastManager
                .sendBroadcast(Intent("com.telrator.accuradio.playercommand.SKIP_PLAYBACK"))
        skipCount++
        loadingState()
    }

    /**
     * Method which initializes banner ads
     * AdView is the name of the adView we use in the layout. If issues arise,
     * check if its the same name.
     */
    private fun setGoogleAds() {
        // The Runnable runs at once on the calling thread. It is invoked again for each new track,
        // which re-initialises Mobile Ads and requests a new banner. The background is purple
        // after a load and transparent after a failure, and exceptions are only logged.
        object : Runnable {
            override fun run() {
                try {
                    MobileAds.initialize(
                        this@PlayerActivity
                    ) { }
                    val adRequest = AdRequest.Builder().build()
                    findViewById<AdView>(R.id.adView)?.loadAd(adRequest)
                    findViewById<AdView>(R.id.adView).adListener = object : AdListener() {
                        override fun onAdLoaded() {
                            findViewById<AdView>(R.id.adView).setBackgroundColor(resources.getColor(R.color.purple))
                        }

                        override fun onAdFailedToLoad(adError: LoadAdError) {
                            super.onAdFailedToLoad(adError)
                            findViewById<AdView>(R.id.adView).setBackgroundColor(Color.TRANSPARENT)
                        }
                    }
                } catch (e: Exception) {
                    Log.e(TAG, "Error with googleAds " + e.message)
                }
            }
        }.run()
    }

    private fun setTrackInfoOnScreen(song: Track) {
        findViewById<TextView>(R.id.song_artist).apply {
            text = song.track_artist
        }
        findViewById<TextView>(R.id.song_album).apply {
            text = song.album?.title
        }
        findViewById<TextView>(R.id.song_title).apply {
            text = song.title
        }
        findViewById<TextView>(R.id.composer).apply {
            text = song.composer?.value
        }
        // Reset to 0 until the result of getRateSong arrives through rateInfo.
        findViewById<RatingBar>(R.id.rating_bar).rating = 0f
        setGoogleAds()

        // The cdcover path is appended as it is, so a null cdcover yields the base URL followed by
        // the text null.
        val imageUrl = run {
            val covers = "https://www.accuradio.com/static/images/covers300"
            "$covers${song.album?.cdcover}"
        }

        findViewById<ResizableImageView>(R.id.track_image).apply {
            GlideModule.loadImage(this@PlayerActivity,
                imageUrl,
                this,
                R.drawable.ic_accuradio_logo_stacked
            )
        }

        //We unhide all of the views here AFTER successful data download
        itemsVisible(true)
        // itemsVisible(true) has just revealed the timer, so this hides it again when no countdown
        // exists.
        setTimerVisible(countDownTimer != null)

        //Set rating for this song asynchronously
        viewModel.getRateSong(USERID, song._id?.oid ?: songHelper.getSong()?._id?.oid)

        findViewById<ProgressBar>(R.id.artLoading).apply { visibility = View.GONE }

        // The ban button is disabled when the saved ban flag is set.
        if(songHelper.getBanFlag()){
            findViewById<ImageButton>(R.id.banButton).isEnabled = false
        }
    }

    /**
     * Hides the player, applies the timer rule, and shows only a "resume shortly" title plus the
     * ad's cover; the cover value is passed to Glide directly, and the logo is used when it is
     * null.
     */
    private fun adsPlaying(track: Track) {
        itemsVisible(false)
        setTimerVisible(countDownTimer != null)

        findViewById<TextView>(R.id.song_title).apply { visibility = View.VISIBLE }
        findViewById<LinearLayout>(R.id.track_info).apply { visibility = View.VISIBLE }
        findViewById<TextView>(R.id.song_title).apply { text = getString(R.string.music_resume_shortly) }

        val cover = track.album?.cdcover
        if (cover != null) {
            GlideModule.loadImage(this, cover, findViewById<ResizableImageView>(R.id.track_image), R.drawable.ic_accuradio_logo_stacked)
        } else {
            findViewById<ResizableImageView>(R.id.track_image).setImageResource(R.drawable.ic_accuradio_logo_stacked)
        }

        findViewById<ResizableImageView>(R.id.track_image).apply { visibility = View.VISIBLE }
    }

    /**
     * This method will hide the button for skipping the song until a new is downloaded
     * in order to prevent any functional problems
     */
    private fun loadingState() {
        // Hides everything, then shows only the spinner, the loading layout and title, the track
        // info and, when a countdown exists, the timer.
        itemsVisible(false)
        findViewById<ProgressBar>(R.id.artLoading).apply { visibility = View.VISIBLE }
        findViewById<ConstraintLayout>(R.id.loading_layout).apply { visibility = View.VISIBLE }
        findViewById<TextView>(R.id.song_title).apply {
            visibility = View.VISIBLE
            text = getString(R.string.loading)
        }
        findViewById<LinearLayout>(R.id.track_info).apply { visibility = View.VISIBLE }
        setTimerVisible(countDownTimer != null)
    }

    /**
     * This is the basic framework for processing the broadcasts sent from MusicService
     */
    private var mReceiver: BroadcastReceiver = object : BroadcastReceiver() {

        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                "com.example.android.supportv4.LOADING" -> {
                    loadingState = true
                    loadingState()
                }
                "com.telrator.accuradio.playercommand.COVER_DOWNLOADED" -> {
                    // A new track closes the rating dialog. Unpaid tracks get the ad layout; other
                    // tracks show their info and keep skip disabled for SKIP_DELAY.
                    rankDialog?.dismiss()
                    intent.getParcelableExtra<Track>("track")?.let {
                        viewModel.track.value = it

                        if(it.isUnpaid) adsPlaying(it)
                        else {
                            setTrackInfoOnScreen(it)
                            findViewById<ImageButton>(R.id.skipPlayback).apply {
                                this.isEnabled = false
                                Handler(Looper.getMainLooper()).postDelayed(enableNextButton, SKIP_DELAY)
                            }
                        }
                    }
                }
                "com.example.android.supportv4.STARTED" -> {
                    intent.getParcelableExtra<Track>("track")?.let {
                        loadingState = false

                        // This return leaves onReceive, so an ad's controls are not changed by
                        // STARTED.
                        if(it.isAd) return

                        songPaused(false)
                    }
                }
                "com.example.android.supportv4.PLAYLIST_FAIL" -> {
                    // The error extra is a PlayListResponse ordinal; a missing extra gives -1,
                    // which matches no ordinal and lands in the generic branch.
                    when(intent.getIntExtra("error", -1)) {
                        PlayListResponse.NOT_ENOUGH_RATES.ordinal -> {
                            showErrorMessage(getString(R.string.not_enough_songs))
                        }
                        PlayListResponse.SECOND_TRY_ERROR.ordinal,
                        PlayListResponse.CONNECTION_ERROR.ordinal-> {
                            // Dialog already shown
                            if(connectionErrorDialog?.dialog?.isShowing == true) return

                            showConnectionErrorMessage(getString(R.string.track_connection_error))
                            // Switches the controls to the paused state, unless loadingState is
                            // set.
                            songPaused(true)
                        }
                        else -> {
                            // Prevents stacking generic error dialogs; the NOT_ENOUGH_RATES branch
                            // has no such check.
                            if(errorDialog?.dialog?.isShowing == true) return

                            showErrorMessage(getString(R.string.player_error))
                        }
                    }
                }
                "com.telrator.accuradio.playercommand.ADSWIZZ" -> {
                    // Ends loading and shows the ad layout for the track carried in the broadcast.
                    loadingState = false
                    intent.getParcelableExtra<Track>("track")?.let {
                        viewModel.track.value = it
                        adsPlaying(it)
                    }
                }
                "com.example.android.supportv4.STOPPED" -> {
                    loadingState = false
                    songPaused(true)
                }
                "com.telrator.accuradio.playercommand.PLAYER_STATE_CHANGED" ->
                    if(intent.getBooleanExtra("isAd", false)) {
                        val isPlaying = intent.getBooleanExtra("is_playing_state", false)
                        songHelper.getSong()?.let { songPaused(!isPlaying, isAd = true) }
                    }
            }
        }
    }

    /**
     * Posted with SKIP_DELAY on the main looper; the null-safe lookup tolerates a missing view.
     */
    private var enableNextButton = java.lang.Runnable {
        findViewById<ImageButton>(R.id.skipPlayback)?.let { it.isEnabled = true }
    }

    private fun showConnectionErrorMessage(message: String) {
        // Try again sends RESUME_PLAYBACK; Close player clears the saved channel and song, then
        // leaves the screen.
        connectionErrorDialog = CustomDialog(layoutInflater, this)
            .create()
            .setTitle(getString(R.string.error))
            .setSubTitle(message)
            .setNegativeButton(getString(R.string.try_again)) { resumeClickListener() }
            .setPositiveButton(getString(R.string.close_player)) {
                songHelper.clearChannelInformation()
                songHelper.clear()
                onBackPressed()
            }
        // Can't be canceled via touching background
        connectionErrorDialog?.dialog?.setCanceledOnTouchOutside(false)

        connectionErrorDialog?.show()
    }

    private fun showErrorMessage(message: String) {
        // The single button composes a support email with the SDK level, model and user id, then
        // clears the saved channel and song and leaves the screen.
        errorDialog = CustomDialog(layoutInflater, this).create()
                .setTitle(getString(R.string.error))
                .setSubTitle(message)
                .setPositiveButton(getString(R.string.email_support)) {
                    sendEmailToSupport(getString(R.string.error_report),
                            "Please provide a brief description of the problem:\n\n" +
                                    "+++do not change info below this line+++\n" +
                                    "AppVersion: 2.4.8\n" +
                                    "Device version: ${Build.VERSION.SDK_INT}\n" +
                                    "Model: ${Build.MODEL}\n" +
                                    "user_id: ${USERID ?: ""}\n" +
                                    "++++++++++++++++++++++++\n")
                    songHelper.clearChannelInformation()
                    songHelper.clear()
                    onBackPressed()
                }
        errorDialog?.show()
    }

    /**
     * Replaces any countdown with one that ticks every second; onFinish hides the timer but leaves
     * countDownTimer assigned.
     */
    private fun setCountDownTimer(time: Long) {
        cancelCountDownTimer()
        setTimerVisible(true)
        countDownTimer = object : CountDownTimer(time, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                // With 125400 ms left, second is 125, minutes is 2 and sec is 5, and seconds below
                // 10 get a leading zero, giving 2:05.
                val second = millisUntilFinished / 1000
                val minutes = (second / 60).toInt()
                val sec = second - (minutes * 60)
                val convertedTime = "$minutes:${if (sec > 9) sec.toString() else "0$sec"}"
                findViewById<TextView>(R.id.sleep_timer)?.text = convertedTime
            }

            override fun onFinish() {
                setTimerVisible(false)
            }
        }.start()
    }

    private fun checkPermission() {
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, arrayOf(android.Manifest.permission.RECORD_AUDIO),
                    PERMISSIONS_REQUEST_RECORD_AUDIO)
        }
    }

    private fun cancelCountDownTimer() {
        // Clearing the field is what makes later setTimerVisible(countDownTimer != null) calls
        // hide the timer.
        countDownTimer?.cancel()
        countDownTimer = null
    }

    /**
     * Sets the layout and then its children, because itemsVisible(false) elsewhere hides the
     * children regardless of the layout's own visibility.
     */
    private fun setTimerVisible(mode: Boolean) {
        findViewById<LinearLayout>(R.id.sleep_timer_layout).apply {
            visibility = if(mode) View.VISIBLE else View.GONE
        }

        itemsVisible(mode, findViewById<LinearLayout>(R.id.sleep_timer_layout))
    }

    private val connection = object : ServiceConnection {
        // Stores the binder, initialises ads and attaches this activity to Adman; if the service
        // is running and the saved song is titled "adman", the Adman module is rebuilt.
        override fun onServiceConnected(className: ComponentName, service: IBinder) {
            audioPlayerServiceBinder = service as? MusicService.AudioPlayerServiceBinder

            Log.d(TAG, audioPlayerServiceBinder?.isBinderAlive?.toString() ?: "null")

            val adFrame = findViewById<ViewGroup>(R.id.companionAdSlotFrame)
            audioPlayerServiceBinder?.initializeAds()

            // Bound to MusicService
            serviceBound = true
            audioPlayerServiceBinder?.bindActivityToAdman(this@PlayerActivity)

            if(Utils.isServiceRunning(this@PlayerActivity, MusicService::class.java) &&
                    songHelper.getSong()?.title == "adman")
                audioPlayerServiceBinder?.rebuildModule()
        }

        // Called when the connection is lost without an unbind; it clears the bound flag and
        // detaches the activity from Adman.
        override fun onServiceDisconnected(name: ComponentName) {
            serviceBound = false
            audioPlayerServiceBinder?.unbindActivityFromAdman()
        }
    }
}
