/*
 * Plays a server-fed sequence of music tracks and audio ads through one ExoPlayer as a foreground
 * media service, keeping a small FIFO of upcoming items. A start request reads the channel
 * parameters and asks serverRequest for a playlist, then observes its LiveData responses. Each
 * track or ad response is queued, and it is played at once when nothing is current; otherwise more
 * items are requested until the queue is full. From then on, player events drive the flow: the end
 * of a track, or the end of an ad, dequeues the next item, and play or pause changes update the
 * media session, the notification, local broadcasts and the track-history report. Spots are handed
 * either to the Adman helper or to the Adswizz AdManager, and UI commands arrive as local
 * broadcasts handled by MusicServiceReceiver.
 */
package com.telrator.accuradio.service

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Binder
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.provider.Settings
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.util.Log

import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleService
import androidx.lifecycle.Observer
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.media.session.MediaButtonReceiver
import androidx.preference.PreferenceManager

import com.ad.core.adBaseManager.AdData
import com.ad.core.adBaseManager.AdEvent
import com.ad.core.adManager.AdManager
import com.ad.core.adManager.AdManagerListener
import com.adswizz.sdk.AdswizzSDK
import com.google.ads.interactivemedia.v3.api.AdDisplayContainer
import com.google.ads.interactivemedia.v3.api.ImaSdkFactory
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.audio.AudioAttributes
import com.google.android.exoplayer2.source.ConcatenatingMediaSource
import com.google.android.exoplayer2.source.ShuffleOrder
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.google.android.exoplayer2.upstream.HttpDataSource
import com.google.android.exoplayer2.util.Util
import com.telrator.accuradio.communication.SongStatusHelper
import com.telrator.accuradio.communication.TrackEndingStatus
import com.telrator.accuradio.communication.TrackHistoryHelper
import com.telrator.accuradio.enum_.PlayListResponse
import com.telrator.accuradio.enum_.TrackResponse
import com.telrator.accuradio.enum_.TrackType
import com.telrator.accuradio.framework.client.AccuRadioRetrofit
import com.telrator.accuradio.model.AdsModel
import com.telrator.accuradio.model.IdModel
import com.telrator.accuradio.model.Track
import com.telrator.accuradio.model.TrackCallResponse
import com.telrator.accuradio.receiver.MediaButtonCallback
import com.telrator.accuradio.receiver.MusicIntentReceiver
import com.telrator.accuradio.repository.AccuRadioRepositoryImpl
import com.telrator.accuradio.triton_tracker.SettingsContentObserver
import com.telrator.accuradio.triton_tracker.TritonTracker
import com.telrator.accuradio.ui.FacebookLogger
import com.telrator.accuradio.ui.common.ParamEnum
import com.telrator.accuradio.ui.notification.NotificationBuilder
import com.telrator.accuradio.utils.Utils

import java.util.ArrayDeque
import java.util.Queue
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

/**
 * Registers itself as the listener of its own ExoPlayer, so onPlayerStateChanged,
 * onIsPlayingChanged and onPlayerError fire both for queued tracks and for ad media prepared on
 * the same player.
 */
class MusicService : LifecycleService(), Player.EventListener {

    companion object {
        /**
         * Kept static so that MediaReceiver, which has no reference to the service, can route
         * media-button intents; reading it before onCreate has called setMediaSession throws
         * UninitializedPropertyAccessException.
         */
        @SuppressLint("StaticFieldLeak")
        @JvmStatic
        lateinit var mediaSession: MediaSessionCompat

    }

    /**
     * The same id is used by startForeground and by NotificationManager.notify, so the paused
     * notification replaces the foreground one rather than adding a second entry.
     */
    private val NOTIFICATION_ID = 101

    lateinit var playbackState: PlaybackStateCompat.Builder

    /**
     * Tracks and ads share this FIFO. queueTrack and queueAd fill it, and
     * playQueuedAndRequestNextTrack drains it from the head.
     */
    internal var playerQueue: Queue<PlayableTrack> = ArrayDeque()

    /**
     * loadNextTrack asks for another item only while fewer than three are queued; with 2 queued
     * one more request goes out, and with 3 none does.
     */
    private val maxCacheSize = 3

    lateinit var serverRequest: MusicServiceRequest

    private val TAG = this.javaClass.name

    /**
     * Set by the Adman callback and by Adswizz events. While it is true, STATE_ENDED does not
     * advance the queue and READY does not broadcast STARTED.
     */
    internal var isAdPlaying = false

    /**
     * A null value means nothing is playing. The response observers use this to choose between
     * starting playback at once and only topping up the queue.
     */
    internal var currentTrack: AudioSourceTrack? = null

    private var dataSourceFactory: DefaultDataSourceFactory? = null

    internal lateinit var exoPlayer: SimpleExoPlayer

    private lateinit var contentMediaSource: ConcatenatingMediaSource

    internal lateinit var localBroadcastManager: LocalBroadcastManager

    internal var notification: Notification? = null

    internal lateinit var notificationBuilder: NotificationBuilder

    /**
     * Set from the size of the playlist response, or 0 when the response is null.
     */
    internal var originalSizeOfPlaylist = 0

    internal lateinit var songStatusHelper: SongStatusHelper

    internal lateinit var trackHistoryHelper: TrackHistoryHelper

    /**
     * Lets the first READY state open a tritonTracker session exactly once for the life of the
     * service.
     */
    private var first_init = true

    /**
     * A one-shot flag consumed by exoPlayerPlayWhenReady. The Adman end callback clears it after a
     * skip.
     */
    private var shouldPlayWhenReady = true

    internal lateinit var admanPlayerHelper: AdmanPlayerHelper

    /**
     * Raised just before exoPlayer is stopped for an Adswizz ad, so the next onIsPlayingChanged
     * still reports a playing state to the UI; that callback then lowers it again.
     */
    var wasManuallyInterrupted = false

    private val mReceiver = MusicServiceReceiver(this)

    /**
     * COID, FIRST_ARTIST and USERID are refreshed on every non-null start and are passed to
     * loadPlayList.
     */
    internal var COID: String? = null

    internal var FIRST_ARTIST: String? = null

    internal var USERID: String? = null

    private var sdkFactory: ImaSdkFactory? = null

    var adDisplayContainer: AdDisplayContainer? = null

    private lateinit var preloader: Preloader

    /**
     * Counts the Adswizz ads that have finished within the current AdManager, and is compared with
     * ads.size to decide when the ad break is over.
     */
    private var adIndex = 0

    private var scheduledFuture: ScheduledFuture<*>? = null

    /**
     * These are cumulative minutes since launch. The scheduler waits for the differences between
     * them: 1, then 29, 30, 30, 30, 60 and 60 minutes.
     */
    private val intervals = listOf<Long>(1, 30, 60, 90, 120, 180, 240) // minutes from play
    private var intervalIndex = 0

    internal var brandParam: String? = null

    private lateinit var facebookLogger: FacebookLogger

    private lateinit var tritonTracker : TritonTracker

    /**
     * Set only by the user's stop and resume commands, so only the play state change that follows
     * one of them opens or closes the tritonTracker session.
     */
    private var shouldPingTriton = false

    private lateinit var settingsContentObserver: SettingsContentObserver

    private lateinit var musicIntentReceiver: MusicIntentReceiver

    private var adManager: AdManager? = null

    override fun onCreate() {
        // The order matters: localBroadcastManager must be assigned before setMediaSession runs at
        // the end, because the session callback is built from it.
        super.onCreate()
        Log.d(TAG, "Creating Music Service.")



        AdswizzSDK.initialize(this)

        facebookLogger = FacebookLogger(applicationContext)
        val triton = AccuRadioRetrofit.getTritonRetrofitInstance();

        val repo = AccuRadioRepositoryImpl(triton)
        tritonTracker = TritonTracker(this.applicationContext,repo)
       val handler = Handler()
        settingsContentObserver =  SettingsContentObserver( this.applicationContext, handler,tritonTracker );
        // Passing true for descendants means a change to any Settings.System entry reaches the
        // observer. onDestroy unregisters it.
        this.applicationContext.contentResolver.registerContentObserver(Settings.System.CONTENT_URI, true, settingsContentObserver )

        exoPlayer = SimpleExoPlayer.Builder(this).build()
        exoPlayer.addListener(this)

        // WAKE_MODE_NETWORK keeps the CPU and Wi-Fi awake while the player streams audio with the
        // screen off.
        exoPlayer.setWakeMode(C.WAKE_MODE_NETWORK)

        notificationBuilder = NotificationBuilder(applicationContext)
        songStatusHelper = SongStatusHelper(applicationContext)
        trackHistoryHelper = TrackHistoryHelper(applicationContext)
        trackHistoryHelper.startTrackCount()
        val userAgent = Util.getUserAgent(this, "AccuRadio")
       dataSourceFactory = DefaultDataSourceFactory(this,userAgent);

        val retrofit = AccuRadioRetrofit.getRetrofitInstance(
            PreferenceManager.getDefaultSharedPreferences(applicationContext)
        )
        val repository = AccuRadioRepositoryImpl(retrofit)
        serverRequest = MusicServiceRequest(
            repository,
            songStatusHelper,
            trackHistoryHelper,
            applicationContext
        )
        // The Preloader turns a track URL and its Track into the AudioSourceTrack that queueTrack
        // enqueues.
        preloader = Preloader(applicationContext)

        val audioAttributes = AudioAttributes.Builder()
            .setUsage(C.USAGE_MEDIA)
            .setContentType(C.CONTENT_TYPE_MUSIC)
            .build()

        // Passing true makes ExoPlayer request and handle audio focus itself, so another app
        // taking focus pauses or ducks playback without code here.
        exoPlayer.setAudioAttributes(audioAttributes, true)
        contentMediaSource =
            ConcatenatingMediaSource(false, true, ShuffleOrder.DefaultShuffleOrder(0))
        musicIntentReceiver = MusicIntentReceiver()
        // The headset-plug broadcast is registered at runtime, and onDestroy unregisters it.
        registerReceiver(musicIntentReceiver, IntentFilter("android.intent.action.HEADSET_PLUG"))

        // These are the command actions MusicServiceReceiver handles. They arrive only through the
        // in-process LocalBroadcastManager.
        val filter = IntentFilter().apply {
            addAction("com.telrator.accuradio.playercommand.STOP_PLAYBACK")
            addAction("com.telrator.accuradio.playercommand.SKIP_PLAYBACK")
            addAction("com.telrator.accuradio.playercommand.RESUME_PLAYBACK")
            addAction("com.telrator.accuradio.com.playercommand.ADSWIZZ_CLICK")
            addAction("com.telrator.accuradio.playercommand.BIG_PIC_NOTIFICATION")
            addAction("com.telrator.accuradio.playercommand.NEW_PLAYLIST")
            addAction("com.telrator.accuradio.playercommand.CLOSE_PLAYER")
            addAction("com.telrator.accuradio.playercommand.KEYCODE_MEDIA_PLAY")
            addAction("com.telrator.accuradio.playercommand.KEYCODE_MEDIA_STOP")
            addAction("com.telrator.accuradio.playercommand.KEYCODE_MEDIA_NEXT")
        }

        localBroadcastManager = LocalBroadcastManager.getInstance(this)
        localBroadcastManager.registerReceiver(mReceiver, filter)

        facebookLogger.playerLaunchedLog(songStatusHelper.getCurrentChannel() ?: "", true)
        // Schedules the first session-interval log, for intervals[0] = 1 minute. Each run of
        // runnable schedules the next one itself.
        facebookLoggerRepeat(intervals[intervalIndex])
        Log.d(TAG, "Created Music Service.")




        // The first callback runs when an Adman ad starts: it records the ad id, shows a stored
        // song or a placeholder Track, reports history for the previous item and restarts duration
        // timing. The second runs when the ad ends: after a skip, the next item is prepared
        // paused, and the queue then advances. The third mirrors the ad flag into isAdPlaying.
        admanPlayerHelper =
            AdmanPlayerHelper(exoPlayer, applicationContext,
                { trackId ->
                    trackHistoryHelper.setAdId(trackId)
                    // A stored song takes priority. The placeholder is used only when
                    // songStatusHelper has none, so that the notification and the history report
                    // still have a Track.
                    currentTrack?.track = songStatusHelper.getSong()
                        ?: Track(
                            null,
                            null,
                            null,
                            "paid",
                            null,
                            null,
                            "Music will resume shortly...",
                            "",
                            null,
                            null,
                            null,
                            null,
                            "adman",
                            null,
                            null
                        )
                    setNotification(currentTrack?.track)
                    requestTrackHistory()
                    trackHistoryHelper.setDurationStart()
                },
                { fromSkipped ->
                    shouldPlayWhenReady = !fromSkipped
                    trackHistoryHelper.setAdId("")
                    playQueuedAndRequestNextTrack()
                },
                { isAdman ->
                    isAdPlaying = isAdman
                })

        // When Adman fails to load while an item is current, the same spot falls back to Adswizz.
        // The observer is tied to the service lifecycle.
        admanPlayerHelper.admanLoadingError.observe(this, Observer { loadingError ->
            loadingError?.let {
                if (it && currentTrack != null) {
                    requestToPlayAdswizz()
                }
            }
        })
        setMediaSession();
    }


    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A null intent is what a sticky service receives when the system restarts it. In that
        // case no playlist is loaded, and START_NOT_STICKY keeps the service from being restarted
        // again empty.
        super.onStartCommand(intent, flags, startId)

        if (intent == null) {
            Log.d(TAG, "Starting Music Service, intent is null. Starting not sticky!")
            return START_NOT_STICKY
        }
        Log.d(TAG, "Starting Music Service, it will be sticky.")



        intent.extras?.let {
            COID = it.getString("oid")
            FIRST_ARTIST = it.getString("first_artist")
            // The brand parameter is kept only when brandGroup names ParamEnum.genres.
            // ParamEnum.valueOf throws IllegalArgumentException for a name that is not in the
            // enum.
            brandParam =
                if (it.getString("brandGroup")?.let { it1 -> ParamEnum.valueOf(it1) } == ParamEnum.genres)
                    it.getString("brandParam")
                else null
        }


        val sharedPreferences =
            PreferenceManager.getDefaultSharedPreferences(this)
        USERID = sharedPreferences.getString("user_id", null)

        // Observers are added on the first start only; a later start (e.g. a channel switch while
        // the service runs) reuses them, so each response is handled once.
        if (!serverRequest.playList.hasObservers()) serverRequest.playList.observe(this, Observer { songs ->
            val response = if (songs == null || songs.isEmpty()) {
                "Error with server call"
            } else {
                "$songs"
            }
            Log.e(TAG, response)
            // After the playlist arrives, loadNextTrack starts filling the queue. The track
            // observer below then keeps it filling until maxCacheSize items are held.
            originalSizeOfPlaylist = songs?.size ?: 0
            loadNextTrack()
        })

        // Runs on every non-null start, so a later start with new extras requests a fresh playlist
        // for the new channel.
        serverRequest.loadPlayList(COID, USERID, FIRST_ARTIST, brandParam = brandParam)

        if (!serverRequest.trackResponse.hasObservers()) serverRequest.trackResponse.observe(this, Observer { trackCall ->
            when (trackCall.outcome) {
                // The item is queued first so that playQueuedAndRequestNextTrack can dequeue it at
                // once when nothing is current, as happens for the first track or after the queue
                // ran dry.
                TrackResponse.SUCCESS -> {
                    queueTrack(trackCall)

                    if(currentTrack == null) {
                        playQueuedAndRequestNextTrack()
                    } else {
                        loadNextTrack()
                    }
                }

                // This outcome skips queuing and advances playback straight from whatever is
                // already queued.
                TrackResponse.NEXT_TRACK -> {
                    playQueuedAndRequestNextTrack()
                }

                else -> {
                }

            }
        })

        // Ads follow the same path as successful tracks: queue the ad, then either start it or
        // keep filling the queue.
        if (!serverRequest.adsResponse.hasObservers()) serverRequest.adsResponse.observe(this, Observer { ad ->
            ad?.let { ad ->
                queueAd(ad)

                if(currentTrack == null) {
                    playQueuedAndRequestNextTrack()
                } else {
                    loadNextTrack()
                }
            }
        })

        // The response is destructured into the manager and an error, and handleAdsWizzResponse
        // takes one or the other.
        if (!serverRequest.adsWizzResponse.hasObservers()) serverRequest.adsWizzResponse
            .observe(this, Observer { (ad: AdManager?, error: Error?) ->
                handleAdsWizzResponse(ad, error)
            })

        if (!serverRequest.playListError.hasObservers()) serverRequest.playListError.observe(this, Observer { playListResponse ->
            Log.d(TAG, playListResponse.toString())
            when (playListResponse) {
                // The enum ordinal is broadcast as the error code. After SECOND_TRY_ERROR the
                // service stays alive, while NOT_ENOUGH_RATES also stops it.
                PlayListResponse.SECOND_TRY_ERROR -> {
                    val failIntent = Intent("com.example.android.supportv4.PLAYLIST_FAIL")
                    failIntent.putExtra("error", playListResponse.ordinal)
                    localBroadcastManager.sendBroadcast(failIntent)
                }
                PlayListResponse.NOT_ENOUGH_RATES -> {
                    val failIntent = Intent("com.example.android.supportv4.PLAYLIST_FAIL")
                    failIntent.putExtra("error", playListResponse.ordinal)
                    localBroadcastManager.sendBroadcast(failIntent)

                    stopSelf()
                }

                PlayListResponse.SUCCESS ->
                    Log.i(TAG, "playing")

                else -> {
                    Log.e(TAG, "Error on playlist try again!")
                }

            }
        })

        // START_STICKY asks the system to recreate the service after it is killed, and that
        // recreation delivers the null intent handled above.
        return START_STICKY
    }

    private fun setMediaSession(){
        // Builds the session that receives media buttons and transport controls. The action mask
        // says which controls the session advertises.
        mediaSession =
            MediaSessionCompat(this, TAG + "_test");
        mediaSession.setFlags(
            MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS or
                    MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS
        );

        // No PendingIntent is registered for media buttons, so buttons reach this session only
        // through its callback while it is active.
        mediaSession.setMediaButtonReceiver(null)

        playbackState = PlaybackStateCompat.Builder()
            .setActions(
                PlaybackStateCompat.ACTION_PLAY or
                        PlaybackStateCompat.ACTION_PAUSE or
                        PlaybackStateCompat.ACTION_REWIND or
                        PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS or
                        PlaybackStateCompat.ACTION_FAST_FORWARD or
                        PlaybackStateCompat.ACTION_PLAY_PAUSE or
                        PlaybackStateCompat.ACTION_SKIP_TO_NEXT
            );
        mediaSession.setPlaybackState(playbackState.build())
        mediaSession.setActive(true);
        // MediaButtonCallback receives localBroadcastManager, which must already be initialized;
        // onCreate ensures this by calling setMediaSession last.
        mediaSession.setCallback(MediaButtonCallback(localBroadcastManager));
    }

    internal fun stopPlayBackClickListener() {
        // The previous song and the pause status are stored before requestTrackHistory, which
        // reads them. The report is sent with the id "no_song" and the current track count.
        // stopForeground(false) then keeps the notification visible.
        shouldPingTriton = true
        songStatusHelper.putPreviousSong(songStatusHelper.getSong())
        trackHistoryHelper.setEndingStatus(TrackEndingStatus.pause)
        requestTrackHistory("no_song", trackHistoryHelper.getTrackCount())
        pauseMusic()
        setNotificationState(false)
    }

    internal fun resumeMusicClickListener() {
        shouldPingTriton = true
        resumeMusic()
    }

    internal fun skipClickListener() {
            // Setting the skip status before advancing matters: when the next item reaches READY
            // at position 0, requestTrackHistory takes the skip branch, so the unplayed time is
            // computed from what was actually heard.
            localBroadcastManager.sendBroadcast(Intent("com.example.android.supportv4.LOADING"))
            trackHistoryHelper.setEndingStatus(TrackEndingStatus.skip)
            playQueuedAndRequestNextTrack()
    }

    private fun playQueuedAndRequestNextTrack() {
        // Dequeues the head item and plays it through setTrackToPlay. An empty queue clears
        // currentTrack so the next response starts playback immediately. Unlike loadNextTrack, it
        // requests another track on every call, whatever the queue size.
        if (playerQueue.isNotEmpty()) {
            playerQueue.remove().play(::setTrackToPlay)
        } else {
            this.currentTrack = null
        }

        serverRequest.loadNextTrack()
    }

    // Keeps up to maxCacheSize tracks queued
    private fun loadNextTrack() {
        // Top-up only: with 1 queued the request is sent, and with 3 it is not.
        if (playerQueue.size < maxCacheSize) {
            serverRequest.loadNextTrack()
        }
    }

    private fun queueTrack(track: TrackCallResponse) {
        // Start preloading the next track and queue it
        val preloaded = preloader.preload(track.url, track.track)
        playerQueue.add(PlayableTrack(preloaded))
    }

    private fun queueAd(ad: AdsModel) {
        val websiteAd = AudioSourceTrack(ad)
        playerQueue.add(PlayableTrack(websiteAd))
    }


    private fun setTrackToPlay(track: AudioSourceTrack) {
        // currentTrack is set before dispatch, so ad handling and history reporting see the new
        // item. Track and Sweeper items play on ExoPlayer. Spot items go to Adman only below
        // Android 11 with RECORD_AUDIO granted, and to Adswizz otherwise. Any other type becomes
        // current but plays nothing.
        currentTrack = track

        when (track.trackType) {
            TrackType.Track,
            TrackType.Sweeper -> {
                playTrack(track)
            }
            TrackType.Spot -> {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R &&
                    ContextCompat.checkSelfPermission(
                        this,
                        Manifest.permission.RECORD_AUDIO
                    ) == PackageManager.PERMISSION_GRANTED
                ) {
                    requestToPlayAdmanAd()
                } else {
                    requestToPlayAdswizz()
                }
            }
            else -> null
        }
    }

    private fun playTrack(track: AudioSourceTrack) {
        // The song is stored before play starts, so the state callbacks that follow can read the
        // current song.
        songStatusHelper.putSong(track.track)

        play(track)
        val currentTrack = track.track
        setNotification(currentTrack)
        val imageIntent =
            Intent("com.telrator.accuradio.playercommand.COVER_DOWNLOADED")
        imageIntent.putExtra("track", currentTrack)
        localBroadcastManager.sendBroadcast(imageIntent)
        val intent = Intent("com.example.android.supportv4.STARTED")
        intent.putExtra("track", currentTrack)
        localBroadcastManager.sendBroadcast(intent)

        Log.d(TAG, "Here comes the Music")
        sendActionUpdate(currentTrack, true)
    }

    private fun requestToPlayAdmanAd() {
        admanPlayerHelper.initAdman()
    }

    private fun requestToPlayAdswizz() {
        // The flag is raised before exoPlayer.stop(), so the resulting isPlaying change is
        // reported as still playing. adManager is set by handleAdsWizzResponse; while it is null,
        // the safe call does nothing.
        wasManuallyInterrupted = true
        // Stop the current player
        exoPlayer.stop();
        // Set ads to play
        adManager?.play()
    }

    /**
     * Is used for setting exoplayer and playing current track
     */
    private fun play(track : AudioSourceTrack) {
        try {
            // Ads do not raise the track count. An exception from prepare, or from the !! on a
            // null mediaSource, skips to the next queued item rather than stopping the service.
            if (track.track?.isAd == false) {
                trackHistoryHelper.increaseTrackCount()
            }

            exoPlayerPlayWhenReady()

            exoPlayer.prepare(track.mediaSource!!)
        } catch (e: Exception) {
            playQueuedAndRequestNextTrack()
            Log.e(TAG, e.message ?: "Error preparing player")
        }
    }

    private fun exoPlayerPlayWhenReady() {
        // One-shot flag. After a skipped Adman ad the next item is prepared paused, and every item
        // after it starts automatically again.
        exoPlayer.playWhenReady = shouldPlayWhenReady
        // A disabled auto-play only applies to a single track
        if (!shouldPlayWhenReady) {
            // The flag resets here as soon as it has been applied, so only the one item prepared
            // right after a skipped Adman ad starts paused.
            shouldPlayWhenReady = true
        }
    }

    override fun onIsPlayingChanged(isPlaying: Boolean) {
        super.onIsPlayingChanged(isPlaying)

        // When the duration is unknown, ExoPlayer reports C.TIME_UNSET, which is negative. At the
        // very end of a track the remainder is 0. In both cases the status and history updates
        // below are skipped.
        val remaining = exoPlayer.duration - exoPlayer.currentPosition
        if (remaining > 0) {
            songStatusHelper.setStatus(isPlaying)

            val playPauseIntent = Intent("com.telrator.accuradio.playercommand.PLAYER_STATE_CHANGED")
            playPauseIntent.putExtra("isAd", currentTrack?.track?.isAd ?: false)
            playPauseIntent.putExtra("is_playing_state", isPlaying || wasManuallyInterrupted)
            localBroadcastManager.sendBroadcast(playPauseIntent)
            if (wasManuallyInterrupted) {
                wasManuallyInterrupted = false
            }
            if (isPlaying) {
                trackHistoryHelper.setPausedIntervalEnd()
            } else {
                // Converts milliseconds to whole seconds by integer division: pausing at 50 500 ms
                // records 50.
                trackHistoryHelper.setResumedDuration((exoPlayer.currentPosition / 1000).toInt())
                trackHistoryHelper.setPausedIntervalStart()
            }
        }

        // The media session is updated whether or not the remaining-time guard passed.
        mediaPlayerStateChanged(isPlaying)

        // The flag is cleared before use, so one user command opens or closes at most one session.
        if (shouldPingTriton) {
            shouldPingTriton = false
            if (isPlaying) {
                tritonTracker.startSession();
            } else {
                tritonTracker.stopSession()
            }
        }
    }

    private fun mediaPlayerStateChanged(isPlaying: Boolean) {
        // Set the media session state
        val state =
            if (isPlaying) PlaybackStateCompat.STATE_PLAYING else PlaybackStateCompat.STATE_PAUSED
        playbackState.setState(state, exoPlayer.currentPosition, 1f)
        mediaSession.setPlaybackState(playbackState.build())

        currentTrack?.track?.let { currentTrack ->
            var artist = currentTrack.track_artist

            var trackName = currentTrack.title

            // Ads replace the artist and title shown by media controllers, while the album field
            // still shows the current channel.
            if (currentTrack.isAd) {
                artist = "Music will resume shortly..."
                trackName = "Advertisement"
            }
            // Update a metadata and set it to the media session
            val builder = MediaMetadataCompat.Builder()
                .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, artist)
                .putString(
                    MediaMetadataCompat.METADATA_KEY_ALBUM,
                    songStatusHelper.getCurrentChannel()
                )
                .putString(MediaMetadataCompat.METADATA_KEY_TITLE, trackName)
            mediaSession.setMetadata(
                builder.build()
            )


        }
    }

    /**
     * Event Listener Call
     */

    override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
        super.onPlayerStateChanged(playWhenReady, playbackState)
        // READY fires on both play and pause, which is why the branches below test
        // exoPlayer.isPlaying rather than the playWhenReady argument.
        Log.d(TAG + ".playerState", playbackState.toString())
        Log.d(TAG + ".player queue Size: ", playerQueue.size.toString())
        Log.d(TAG + ".currentTrack", currentTrack.toString())
        Log.d(TAG + ".PLAYER_STATE_CHANGED: ", exoPlayer.isPlaying.toString())
        when (playbackState) {
            Player.STATE_READY -> {

                Log.d(TAG, exoPlayer.isPlaying.toString())
                songStatusHelper.setStatus(exoPlayer.isPlaying)
                val isPlaying = exoPlayer.isPlaying
                val currentTrack = currentTrack?.track
                if (exoPlayer.isPlaying) {
                    // Position 0 means the track is just starting
                    if (exoPlayer.currentPosition == 0L) {
                        // The report for the item that just ended is sent first. Then the unplayed
                        // time is reset to the new item's full length in seconds: a 245 300 ms
                        // track stores 245.
                        requestTrackHistory()
                        trackHistoryHelper.setUnPlayed((exoPlayer.duration / 1000).toInt())
                        trackHistoryHelper.resetPausedAndResumedData()
                    }
                }
                setNotificationState(true);
                notificationBuilder.songPaused(
                    notification,
                    isPlaying,
                    currentTrack
                )

                if (isPlaying) {
                    // Duration timing restarts on every resume. Ads stop the handler here, so
                    // STARTED is sent only for music and the Triton first-start check is not
                    // reached.
                    trackHistoryHelper.setDurationStart()
                    if ((currentTrack != null && currentTrack.isAd)
                        || isAdPlaying
                    ) // check to see if it is an ad is playing
                        return

                    val startIntent =
                        Intent("com.example.android.supportv4.STARTED")
                    startIntent.putExtra("track", currentTrack);
                    localBroadcastManager.sendBroadcast(startIntent);


                } else if (!destroyFlag) {
                    // destroyFlag keeps teardown from telling the UI that playback stopped.
                    val stopIntent =
                        Intent("com.example.android.supportv4.STOPPED")
                    localBroadcastManager.sendBroadcast(stopIntent)
                }

                if (first_init) {
                    //Triton
                    tritonTracker.startSession();
                    first_init = false
                }
            }
            Player.STATE_ENDED -> {
                // Marking the end as "song" makes the next history report use 0 unplayed seconds.
                // Ads advance through their own callbacks, so only non-ad content moves the queue
                // here.
                trackHistoryHelper.setEndingStatus(TrackEndingStatus.song)
                if (isAdPlaying)
                    return
                playQueuedAndRequestNextTrack()
            }
        }
    }

    /* Sends the track history for the current track to the server */
    fun requestTrackHistory(customTrackId: String? = null, prevTrackCount: Int? = null) {
        // The unplayed time depends on the ending status. "song" gives 0. chan, skip, bana and
        // bant give the stored unplayed time minus the listened duration, for example 245 − 60 =
        // 185. Any other status takes what the player still has left, for example (245 000 − 60
        // 000) ms passed through Utils.accurateDivide by 1000.
        trackHistoryHelper.setDuration()
        val unPlayed = when (trackHistoryHelper.getEndingStatus()) {
            TrackEndingStatus.song -> 0
            TrackEndingStatus.chan, TrackEndingStatus.skip, TrackEndingStatus.bana, TrackEndingStatus.bant -> trackHistoryHelper.getUnPlayed() - trackHistoryHelper.getDuration()
            else -> Utils.accurateDivide(
                exoPlayer.duration - exoPlayer.currentPosition,
                1000
            )
        }

        trackHistoryHelper.setUnPlayed(unPlayed)
        // Falls back to "no_song" when no track id is available
        var trackIdOid =
            (if (customTrackId.isNullOrEmpty()) {
                // A non-empty custom id wins. Otherwise a paid ad uses its own oid, or "no_song"
                // when it has none; an unpaid ad gets an "ar_" prefix; music uses its oid; and a
                // null result falls back to "no_song".
                if (this.currentTrack?.track?.isAd == true && this.currentTrack?.track?.isPaid == true) {
                    this.currentTrack?.track?._id?.oid ?: "no_song"
                } else if (this.currentTrack?.track?.isAd == true && this.currentTrack?.track?.isUnpaid == true) {
                    "ar_" + this.currentTrack?.track?._id?.oid
                } else {
                    this.currentTrack?.track?._id?.oid
                }
            } else
                customTrackId) ?: "no_song"

        var trackDuration: Int

        val currentSong = this.currentTrack?.track
        // Ad durations come from the stored Track. Adman's value is divided by 1000, Adswizz's is
        // truncated to Int, and every other item uses the player's duration divided by 1000.
        if (this.currentTrack?.track?.isAd == true) {
            when (currentSong?.title) {
                "adman" -> {
                    trackDuration =
                        Utils.accurateDivide(currentSong.duration?.toLong() ?: 0, 1000)
                }
                "adswizz" -> {
                    // Convert from double to int
                    trackDuration = currentSong.duration?.toInt() ?: 0
                }
                else -> trackDuration = Utils.accurateDivide(exoPlayer.duration, 1000)
            }
        } else {
            trackDuration = Utils.accurateDivide(exoPlayer.duration, 1000)
        }

        var prevTrackCount = prevTrackCount
        // For ads, the caller's count is replaced by the current track count.
        if (this.currentTrack?.track?.isAd == true) {
            prevTrackCount = trackHistoryHelper.getTrackCount()
        }


        serverRequest.trackHistory(
            trackIdOid,
            songStatusHelper.getPreviousSong(),
            trackDuration,
            prevTrackCount
        )
    }

    override fun onPlayerError(error: ExoPlaybackException) {
        super.onPlayerError(error)
        Log.e("onError", error.message ?: "Error occurred on current player")
        val failIntent =
            Intent("com.example.android.supportv4.PLAYLIST_FAIL")
        // Only HTTP failures while loading a source attach the CONNECTION_ERROR code and switch
        // the notification to its connection-error state. Other errors broadcast PLAYLIST_FAIL
        // without an error extra.
        val playbackError = exoPlayer.playbackError
        // The source exception is only available for source errors
        if (playbackError != null && playbackError.type == ExoPlaybackException.TYPE_SOURCE &&
            playbackError.sourceException is HttpDataSource.HttpDataSourceException) {
            failIntent.putExtra("error", PlayListResponse.CONNECTION_ERROR.ordinal)
            notificationBuilder.connectionError()
            songStatusHelper.setStatus(false)
        }

        // The Triton session closes only when the error has left the player stopped.
        if (!exoPlayer.isPlaying) {
            tritonTracker.stopSession()
        }
        localBroadcastManager.sendBroadcast(failIntent)
    }

    /**
     * Local Function Section
     */

    private fun pauseMusic() {
        Log.d(TAG, "Pausing the Music")
        exoPlayer.playWhenReady = false
    }


    private fun adsSetContentForScreen(currentTrack: Track) {
        // Shows the ad in the notification and tells the UI through the ADSWIZZ broadcast, with
        // the Track attached.
        Log.d(TAG, "Time for an ad break...")
        setNotification(currentTrack)
        val adIntent =
            Intent("com.telrator.accuradio.playercommand.ADSWIZZ")
        adIntent.putExtra("track", currentTrack);
        localBroadcastManager.sendBroadcast(adIntent)
    }

    private fun sendActionUpdate(currentTrack: Track?, paused: Boolean) {
        // A null track still sends UPDATE, just without any extras.
        val uIntent = Intent("com.example.android.supportv4.UPDATE")

        currentTrack?.let { currentTrack ->

            // Title of the track currently playing.
            uIntent.putExtra("title", currentTrack.title)
            // Artist of the track currently playing.
            uIntent.putExtra("artist", currentTrack.track_artist)
            // Title of the album the track belongs to.
            uIntent.putExtra(
                "album",
                currentTrack.album?.title
            )
            // Album cover art.
            uIntent.putExtra(
                "art",
                currentTrack.album?.cdcover
            )
            uIntent.putExtra("paused", paused)
            // Buy album link will included amazon affiliate program link
            uIntent.putExtra(
                "buyalbum",
                buyAlbum(
                    currentTrack
                )
            )
            // Track id
            uIntent.putExtra("tid", currentTrack._id?.oid)
            // Artist id
            uIntent.putExtra("aid", currentTrack.artist?._id?.oid)
        }

        localBroadcastManager.sendBroadcast(uIntent)
    }

    private fun handleAdsWizzResponse(adswizzManager: AdManager?, error: Error?) {
        // On error, another track is requested instead of an ad. On success, the manager is kept
        // so requestToPlayAdswizz can play it, it gets adListener, and preparation starts.
        if (error != null) {
            serverRequest.loadNextTrack()
            return
        }

        adswizzManager?.let {
            // Set listener to adswizzManager
            adManager = it
            adManager?.setListener(adListener)
            // Prepare player
            it.prepare()
        }
    }

    private val adListener: AdManagerListener = object : AdManagerListener {
        override fun onEventReceived(adManager: AdManager, event: AdEvent) {
            Log.d(TAG + "adswizz", event.type.toString())
            // Triggered when any adswizz event happen
            // For our usage we will only worry about a select few of them
            if (event.type == AdEvent.Type.State.FirstAdWillInitialize) {

                // The placeholder ad is queued with the media URL, so the ad takes its turn in
                // playerQueue like any other item. adIndex resets for the new break.
                if (adManager.ads.size > 0) {
                    val mediaURL = event.ad?.mediaUrlString ?: ""
                    val strPopUpAd =
                        "Music will resume shortly..."

                    val popUpAd = Track(
                        null,
                        null,
                        null,
                        "paid",
                        null,
                        null,
                        strPopUpAd,
                        "adswizz",
                        null,
                        null,
                        null,
                        null,
                        "adswizz",
                        null,
                        null
                    )

                    queueAd(AdsModel(mediaURL, null,null, popUpAd))
                }
                adIndex = 0

            } else if (event.type == AdEvent.Type.State.DidStartPlaying) {

                // The current item's Track takes the ad's id and duration before it is stored,
                // shown and reported, so the history for this ad carries its real values.
                currentTrack?.track?.let {
                    it._id = IdModel(event.ad?.id)
                    it.duration = event.ad?.duration
                    // Notify all application components song has changed
                    songStatusHelper.putSong(it)
                    adsSetContentForScreen(it);
                    requestTrackHistory();
                    trackHistoryHelper.resetPausedAndResumedData()
                    trackHistoryHelper.setDurationStart()
                }

                isAdPlaying = true
            } else if (event.type == AdEvent.Type.State.DidFinishPlaying) {
                isAdPlaying = false
                // Advances only after the last ad of the break. With 2 ads, the first finish gives
                // adIndex 1 < 2 and nothing moves; the second gives 2 ≥ 2, so the queue advances
                // and the manager is dropped.
                adIndex++
                trackHistoryHelper.setEndingStatus(TrackEndingStatus.song);
                Log.d(TAG, "AdEvent.Type.State.DidFinishPlaying" + adIndex)
                if (adManager.ads.size <= adIndex) {
                    Log.d(TAG, "AdEvent.Type.State.DidFinishPlaying!!!")
                    playQueuedAndRequestNextTrack()
                    this@MusicService.adManager = null
                }
            } else if (event.type == AdEvent.Type.State.AllAdsCompleted) {
                Log.d(TAG, "AdEvent.Type.State.AllAdsCompleted")


            } else if (event.type == AdEvent.Type.State.Unknown) {
                // Unknown, skip and error events all end the break at once and move on to the next
                // queued item.
                isAdPlaying = false
                playQueuedAndRequestNextTrack()
            } else if (event.type == AdEvent.Type.State.DidSkip) {
                isAdPlaying = false
                playQueuedAndRequestNextTrack()
            }
        }

        override fun onEventErrorReceived(adManager: AdManager, ad: AdData?, error: Error) {
            isAdPlaying = false
            playQueuedAndRequestNextTrack()
        }
    }

    /**
     * Precedence: a non-blank asin builds a product URL; otherwise a non-blank buyalbum is
     * returned as it is; otherwise a fixed fallback URL is returned.
     */
    private fun buyAlbum(song: Track): String? {
        val asin = song.album?.asin
        if (!asin.isNullOrBlank()) {
            return "https://www.amazon.com/exec/obidos/ASIN/$asin/AFFILIATE_TAG/"
        }
        val buyalbum = song.album?.buyalbum
        return if (buyalbum.isNullOrBlank() == false) {
            buyalbum
        } else "https://www.amazon.com/?_encoding=UTF8&camp=1789&creative=390957&linkCode=ur2&tag=AFFILIATE_TAG"
    }

    private fun setNotification(currentTrack: Track?) {
        notificationBuilder.setNotification(currentTrack)
    }

    private fun resumeMusic() {
        Log.d(TAG, "Back to the Music")

        // After a playback error the player has to be retried, which prepares the failed media
        // again, before setting playWhenReady can play anything.
        if (exoPlayer.playbackError != null) {
            exoPlayer.retry()
            setNotification(currentTrack?.track)
        }
        exoPlayer.playWhenReady = true
    }

    internal fun setNotificationState(isPlaying: Boolean) {
        // Does nothing while notification is null. When playing, the service is made foreground.
        // When paused, stopForeground(false) keeps the notification, and it is posted again under
        // the same id so it stays visible.
        notification?.let {
            if (isPlaying) {
                startForeground(NOTIFICATION_ID, it)
            } else {
                stopForeground(false)
                // Update the notification
                val notificationManager =
                    getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                notificationManager.notify(NOTIFICATION_ID, it)
            }
        }
    }

    /**
     * A single-thread pool, so runnable runs off the main thread, one run at a time.
     */
    private var scheduler: ScheduledExecutorService? = Executors.newScheduledThreadPool(1);
    private fun facebookLoggerRepeat(interval: Long) {
        scheduledFuture = scheduler?.schedule(runnable, interval, TimeUnit.MINUTES)
    }

    /**
     * A blank channel ends the chain, since no next run is scheduled. Otherwise, after the
     * 1-minute run, intervalIndex becomes 1 and the next run is scheduled 30 − 1 = 29 minutes
     * later, landing at minute 30. After the 240-minute entry, intervalIndex equals intervals.size
     * and no further run is scheduled.
     */
    private val runnable = Runnable {
        val channel = songStatusHelper.getCurrentChannel() ?: ""
        if (channel.isNotBlank()) {
            // Log Facebook Event
            facebookLogger.sessionIntervalLog(channel, intervals[intervalIndex])

            intervalIndex++
            // Since this is a repeating task we have to cancel it as soon as the intervals end
            if (intervalIndex < intervals.size) {
                facebookLoggerRepeat(
                    intervals[intervalIndex] - intervals[intervalIndex - 1]
                )
            }
        }
    }

    /**
     * Set at the top of onDestroy, so READY callbacks during teardown do not broadcast STOPPED.
     */
    private var destroyFlag = false

    override fun onDestroy() {
        super.onDestroy()
        destroyFlag = true
        Log.d(TAG, "Destroying MusicService")

        // The scheduler is shut down first so that a pending runnable cannot reach helpers after
        // they are released. The isInitialized checks cover an onCreate that did not finish.
        scheduler?.shutdownNow()
        scheduledFuture?.cancel(true)
        scheduler = null;

        applicationContext.contentResolver.unregisterContentObserver(this.settingsContentObserver)
        tritonTracker.stopSession()
        // Clean up the media player by releasing its resources
        if (this::exoPlayer.isInitialized) {
            exoPlayer.stop()
            exoPlayer.release()
        }
        if (this::serverRequest.isInitialized) {
            serverRequest.clear()
        }
        localBroadcastManager.unregisterReceiver(mReceiver)
        if (this::notificationBuilder.isInitialized) {
            notificationBuilder.cancelNotification()
        }

        unregisterReceiver(musicIntentReceiver)
        admanPlayerHelper.destroy()

        playerQueue.removeAll(playerQueue)

        AdswizzSDK.cleanup()
        adManager?.reset()

        adManager = null
        AdswizzSDK.cleanup()
        mediaSession.setActive(false)
    }

    /**
     * Gives bound clients direct calls into the service, mainly to attach and detach an Activity
     * from the Adman helper.
     */
    inner class AudioPlayerServiceBinder : Binder() {

        fun initializeAds() {
            // Obtain the IMA SDK factory
            sdkFactory = ImaSdkFactory.getInstance()
        }

        fun onPlayerDestroyed() {
            adDisplayContainer?.setCompanionSlots(null)
        }

        fun bindActivityToAdman(activity: Activity) {
            admanPlayerHelper.initModule(activity)
        }

        fun unbindActivityFromAdman() {
            admanPlayerHelper.unbindModule()
        }

        fun rebuildModule() {
            admanPlayerHelper.rebuildModule()

        }
    }

    override fun onBind(intent: Intent): IBinder? {
        // Each bind returns a new binder, and every binder acts on this same service instance.
        return AudioPlayerServiceBinder()
    }

    class MediaReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Forwards media-button intents to the shared session, so MusicService.onCreate must
            // have run first.
            MediaButtonReceiver.handleIntent(mediaSession, intent);
        }
    }

}
