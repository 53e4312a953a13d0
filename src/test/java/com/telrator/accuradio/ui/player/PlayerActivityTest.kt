/*
 * Robolectric tests for the player screen, its MusicService, notification, media buttons and ad
 * handling, checked against PlayerActivity's views and against server state read back through a
 * repository. Most cases go through play(), which signs in, starts the service under a
 * ServiceController and opens the player from the Home tab; it sets user, service and player, so
 * test bodies must call it before touching them. The activities and the service a case opens are
 * recorded in screens and started, so the @After method closes the activities newest first and
 * then destroys the service. MusicService's private fields (exoPlayer, playerQueue, adManager,
 * adListener) are read by reflection. A few cases build MusicServiceRequest, NotificationBuilder
 * or TritonTracker directly after AppHost.start(), without any screen.
 */
package com.telrator.accuradio.ui.player

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.telrator.accuradio.AppHost
import com.telrator.accuradio.AccuRadioApplication
import org.robolectric.shadows.ShadowLooper
import android.content.Intent
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.telrator.accuradio.receiver.MediaButtonCallback
import com.telrator.accuradio.receiver.MediaButtonIntentReceiver
import com.telrator.accuradio.ui.bannedContent.BannedContentActivity
import org.robolectric.shadows.ShadowDialog
import org.robolectric.RuntimeEnvironment
import kotlinx.coroutines.runBlocking
import com.telrator.accuradio.repository.AccuRadioRepositoryImpl
import com.telrator.accuradio.framework.client.AccuRadioRetrofit
import com.telrator.accuradio.communication.SongStatusHelper
import androidx.preference.PreferenceManager
import androidx.appcompat.view.menu.MenuBuilder
import com.telrator.accuradio.R
import com.telrator.accuradio.service.MusicService
import com.telrator.accuradio.service.MusicServiceRequest
import com.telrator.accuradio.communication.TrackHistoryHelper
import com.telrator.accuradio.model.Track
import com.telrator.accuradio.model.TrackCallResponse
import com.telrator.accuradio.enum_.TrackResponse
import com.telrator.accuradio.triton_tracker.TritonTracker
import com.telrator.accuradio.ui.notification.NotificationBuilder
import com.ad.core.adManager.AdManager
import com.ad.core.adManager.AdManagerListener
import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.IntentFilter
import android.media.AudioManager
import com.telrator.accuradio.ui.NavigatorActivity
import com.telrator.accuradio.ui.NavigatorActivityTest.Companion.tab
import com.telrator.accuradio.ui.NavigatorActivityTest.Companion.tap
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController

@RunWith(RobolectricTestRunner::class)
class PlayerActivityTest {
    private lateinit var service: MusicService
    private lateinit var player: PlayerActivity

    /** What a case started: ended after it, as Android ends them, so nothing of it plays into the next case. */
    private val screens = mutableListOf<ActivityController<*>>()
    /**
     * Null when no service was started or it has already been ended, so endService can run more
     * than once.
     */
    private var started: ServiceController<MusicService>? = null

    private fun <T : Activity> open(screen: ActivityController<T>): T = screen.also { screens += it }.setup().visible().get()

    private fun endService() {
        started?.destroy()
        // Cleared so the @After call does not destroy a service a case already ended itself.
        started = null
    }

    @After
    fun endWhatTheCaseStarted() {
        // Reversed, so the player closes before the navigator that opened it.
        screens.asReversed().forEach { it.close() }
        endService()
    }

    private lateinit var user: String
    private val repository get() = AccuRadioRepositoryImpl(AccuRadioRetrofit.getUrlEncodedRetrofitInstance(
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())))

    /** Opens the player from the Home tab, as a listener does; [beforePlayer] runs once the channel is tapped. */
    private fun play(channel: String, beforePlayer: () -> Unit = {}) {
        user = AppHost.signIn()
        started = AppHost.musicService()
        service = started!!.get()
        val navigator = open(Robolectric.buildActivity(NavigatorActivity::class.java))
        tap(tab(navigator, 0).findViewById<RecyclerView>(R.id.recycler_view), channel)
        // peekNextStartedActivity leaves the intent in place; it is taken only once beforePlayer
        // has run.
        assertTrue(AppHost.waitFor { shadowOf(navigator).peekNextStartedActivity() != null })
        // Runs after the tap and before the player opens; the lost-connection case goes offline
        // here.
        beforePlayer()
        // The player is built from the very intent the navigator started, extras included.
        player = open(Robolectric.buildActivity(PlayerActivity::class.java, shadowOf(navigator).nextStartedActivity))
        AppHost.deliverStarts(service)
    }

    private fun shown(id: Int) = player.findViewById<TextView>(id).text.toString()

    private fun visible(id: Int) = player.findViewById<View>(id).visibility == View.VISIBLE

    /** The title on the player's notification as it was last posted. */
    private fun notified(): String? = RuntimeEnvironment.getApplication().let { app ->
        shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(101)?.let {
            (it.bigContentView ?: it.contentView).apply(app, null).findViewById<TextView>(R.id.notificationTitle).text.toString()
        }
    }

    /**
     * isPlaying is read from the service's own exoPlayer field, which is not reachable otherwise.
     */
    private fun playing() = MusicService::class.java.getDeclaredField("exoPlayer").let {
        it.isAccessible = true
        (it.get(service) as com.google.android.exoplayer2.SimpleExoPlayer).isPlaying
    }

    @Test
    fun aChannelPlaysItsTracksOneAfterAnother() {
        play("Tidepool")
        assertTrue(AppHost.waitFor { shown(R.id.song_title) == "Low Water" })
        assertEquals("Amsel Tane", shown(R.id.song_artist))
        assertEquals("Shoreline Sketches", shown(R.id.song_album))
        assertTrue(shown(R.id.composer).contains("A. Tane"))
        // After Low Water the same channel moves on to Kelp Forest without any tap.
        assertTrue(AppHost.waitFor { shown(R.id.song_title) == "Kelp Forest" })
    }

    @Test
    fun pauseResumeAndSkipAfterItsLockControlThePlayback() {
        play("Nightcap")
        assertTrue(AppHost.waitFor { visible(R.id.track_pause) && playing() })
        // Skip is locked while the first track starts playing and becomes enabled later.
        assertFalse(player.findViewById<View>(R.id.skipPlayback).isEnabled)
        player.findViewById<View>(R.id.track_pause).performClick()
        assertTrue(AppHost.waitFor { !playing() && visible(R.id.track_resume) })
        assertTrue(AppHost.waitFor { player.findViewById<View>(R.id.skipPlayback).isEnabled })
        player.findViewById<View>(R.id.track_resume).performClick()
        assertTrue(AppHost.waitFor { playing() && visible(R.id.track_pause) })
        val title = shown(R.id.song_title)
        player.findViewById<View>(R.id.skipPlayback).performClick()
        // Well before the track's own end.
        assertTrue(AppHost.waitFor(800) { shown(R.id.song_title) != title })
    }

    @Test
    fun theFavoriteItemTogglesTheChannelAndItsIcon() {
        play("Porchlight")
        // A MenuBuilder over the player lets the options menu be inflated and its items selected
        // without an action bar.
        val menu = MenuBuilder(player)
        player.onCreateOptionsMenu(menu)
        val channel = SongStatusHelper(player).getCurrentChannelId()!!
        // Asks the server on each call, so it reflects the latest toggle.
        fun favorite() = runBlocking { repository.getFavoriteStatus(user, channel) }.body()!!.is_favorite
        AppHost.waitFor(1000) { false } // the menu's status request answered, as before a listener's tap
        player.onOptionsItemSelected(menu.findItem(R.id.toggle_favorite))
        assertTrue(AppHost.waitFor { menu.findItem(R.id.toggle_favorite).title == player.getString(R.string.remove_favorite) })
        assertEquals(true, favorite())
        player.onOptionsItemSelected(menu.findItem(R.id.favorite))
        assertTrue(AppHost.waitFor { menu.findItem(R.id.toggle_favorite).title == player.getString(R.string.add_favorite) })
        assertEquals(false, favorite())
    }

    @Test
    fun banningASongTakesItOutOfTheChannel() {
        play("Tidepool")
        assertTrue(AppHost.waitFor { shown(R.id.song_title).isNotEmpty() && visible(R.id.track_pause) })
        val title = shown(R.id.song_title)
        player.findViewById<View>(R.id.banButton).performClick()
        // In the ban dialog, the positive button bans the song and the negative one the artist, as
        // the next case shows.
        ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.positive).performClick()
        val channel = SongStatusHelper(player).getCurrentChannelId()!!
        assertTrue(AppHost.waitFor {
            // The query type picks which banned list comes back; the song counts as banned once
            // its title appears in it.
            runBlocking { repository.getBannedContent(channel, "removed_tracks", user) }.body()!!
                .removed_tracks.orEmpty().any { it?.title == title }
        })
    }

    @Test
    fun banningAnArtistTakesTheirSongsOutOfTheChannel() {
        play("Porchlight")
        assertTrue(AppHost.waitFor { shown(R.id.song_artist).isNotEmpty() && visible(R.id.track_pause) })
        val artist = shown(R.id.song_artist)
        player.findViewById<View>(R.id.banButton).performClick()
        ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.negative).performClick()
        val channel = SongStatusHelper(player).getCurrentChannelId()!!
        assertTrue(AppHost.waitFor {
            runBlocking { repository.getBannedContent(channel, "removed_artists", user) }.body()!!
                .removed_artists.orEmpty().any { it?.artistdisplay == artist }
        })
    }

    @Test
    fun closingThePlayerStopsTheServiceAndForgetsTheChannel() {
        play("Nightcap")
        assertTrue(AppHost.waitFor { playing() })
        val menu = MenuBuilder(player)
        player.onCreateOptionsMenu(menu)
        player.onOptionsItemSelected(menu.findItem(R.id.menu_close_player))
        val app = RuntimeEnvironment.getApplication()
        // Closing requests a stop of MusicService, seen as the next stopped service.
        assertEquals(MusicService::class.java.name, shadowOf(app).nextStoppedService.component?.className)
        assertTrue(AppHost.waitFor { player.isFinishing })
        // The current channel id is cleared once the player is closed.
        assertEquals(null, SongStatusHelper(app).getCurrentChannelId())
    }

    @Test
    fun theBannedSongsScreenListsTheChannelsBansAndUnbans() {
        play("Tidepool")
        val channel = SongStatusHelper(player).getCurrentChannelId()!!
        // t-tide-2 is banned on the server before the banned-songs screen opens, so the screen
        // must show it.
        runBlocking { repository.banTrack(user, "t-tide-2", channel) }
        val menu = MenuBuilder(player)
        player.onCreateOptionsMenu(menu)
        player.onOptionsItemSelected(menu.findItem(R.id.menu_banned_songs))
        val banned = open(Robolectric.buildActivity(BannedContentActivity::class.java, shadowOf(player).nextStartedActivity))
        val list = banned.findViewById<RecyclerView>(R.id.recycler_view)
        assertTrue(AppHost.waitFor { (list.adapter?.itemCount ?: 0) == 1 })
        // The list's rows only get view holders once it is measured and laid out, here at 480 by
        // 800.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 480, 800)
        val row = list.findViewHolderForAdapterPosition(0)!!.itemView
        assertEquals("Kelp Forest", row.findViewById<TextView>(R.id.banned_item_song).text.toString())
        row.findViewById<View>(R.id.button_unban).performClick()
        // Unbanning the only row shows the empty view, and the ban is also gone on the server.
        assertTrue(AppHost.waitFor { banned.findViewById<View>(R.id.no_banned).visibility == View.VISIBLE })
        assertEquals(0, list.adapter!!.itemCount)
        assertTrue(runBlocking { repository.getBannedContent(channel, "removed_tracks", user) }.body()!!.removed_tracks.isNullOrEmpty())
    }

    @Test
    fun aChannelWithTooFewSongsSaysSo() {
        play("Lone Pine")
        assertTrue(AppHost.waitFor {
            ShadowDialog.getLatestDialog()?.findViewById<TextView>(R.id.sub_title)?.text?.toString() == player.getString(R.string.not_enough_songs)
        })
    }

    @Test
    fun theNotificationsAndTheHeadsetsButtonsReachThePlayer() {
        play("Nightcap")
        assertTrue(AppHost.waitFor { playing() })
        assertTrue(AppHost.waitFor { notified() == shown(R.id.song_title) })
        val app = RuntimeEnvironment.getApplication()
        // The same broadcast action a notification's stop button sends, delivered through the
        // receiver.
        MediaButtonIntentReceiver().onReceive(app, Intent("com.telrator.accuradio.playercommand.STOP_PLAYBACK"))
        assertTrue(AppHost.waitFor { !playing() && visible(R.id.track_resume) })
        // The notification keeps showing the song, also once its skip button is back (5 s on).
        ShadowLooper.idleMainLooper(5500, java.util.concurrent.TimeUnit.MILLISECONDS)
        assertEquals(shown(R.id.song_title), notified())
        // What the session's callback gets from a headset's play button.
        val session = MediaButtonCallback(LocalBroadcastManager.getInstance(app))
        session.onPlay()
        assertTrue(AppHost.waitFor { playing() })
        assertEquals(shown(R.id.song_title), notified())
        session.onPause()
        assertTrue(AppHost.waitFor { !playing() && visible(R.id.track_resume) })
        session.onPlay()
        assertTrue(AppHost.waitFor { playing() })
        val title = shown(R.id.song_title)
        session.onSkipToNext()
        assertTrue(AppHost.waitFor(800) { shown(R.id.song_title) != title })
    }

    @Test
    fun theSleepTimerIsSetCountedDownAndCancelled() {
        play("Porchlight")
        val menu = MenuBuilder(player)
        player.onCreateOptionsMenu(menu)
        val app = RuntimeEnvironment.getApplication() as AccuRadioApplication
        // Opens the sleep timer dialog, clicks the button whose text matches label, and lets the
        // main looper run what it posts.
        fun choose(label: String) {
            player.onOptionsItemSelected(menu.findItem(R.id.menu_sleep_timer))
            val buttons = ShadowDialog.getLatestDialog().findViewById<android.widget.LinearLayout>(R.id.timer_buttons)
            (0 until buttons.childCount).map { buttons.getChildAt(it) as TextView }.first { it.text == label }.performClick()
            ShadowLooper.idleMainLooper()
        }
        choose("15 mins")
        // A range and not an exact value, because some time passes between the choice and the
        // read.
        assertTrue(app.getTimer() in 14 * 60_000L..15 * 60_000L)
        assertTrue(visible(R.id.sleep_timer_layout))
        assertTrue(shown(R.id.sleep_timer).isNotEmpty())
        choose("30 mins")
        // The new choice replaces the earlier timer.
        assertTrue(app.getTimer() in 29 * 60_000L..30 * 60_000L)
        choose("Cancel timer")
        // -1 is what getTimer returns once the timer is cancelled.
        assertEquals(-1L, app.getTimer())
        assertFalse(visible(R.id.sleep_timer_layout))
    }

    @Test
    fun theRatingShowsTheStoredOneAndSendsTheListenersChoice() {
        play("Tidepool")
        // A stored rating of 3 for the second track, set before the listener rates the first.
        runBlocking { repository.setRate(user, "t-tide-2", 3) }
        val bar = player.findViewById<android.widget.RatingBar>(R.id.rating_bar)
        assertTrue(AppHost.waitFor { shown(R.id.song_title) == "Low Water" && visible(R.id.track_pause) })
        // A listener's tap on the fifth star.
        val x = bar.width - bar.paddingRight - 2f
        listOf(android.view.MotionEvent.ACTION_DOWN, android.view.MotionEvent.ACTION_UP).forEach {
            // obtain takes downTime, eventTime, action, x, y and metaState; a down and then an up
            // make one tap.
            bar.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, it, x, bar.height / 2f, 0))
        }
        // The tap rates the playing track, t-tide-1, at 5.
        assertTrue(AppHost.waitFor { runBlocking { repository.getRate(user, "t-tide-1") }.body()!!.rating == 5f })
        // When the next track comes, the bar shows that track's stored rating of 3, not the 5 just
        // given.
        assertTrue(AppHost.waitFor { shown(R.id.song_title) == "Kelp Forest" && bar.rating == 3f })
    }

    @Test
    fun shareOffersTheChannelsLink() {
        play("Porchlight")
        player.findViewById<View>(R.id.share_button).performClick()
        // Share starts a chooser whose EXTRA_INTENT holds the send intent.
        val shared = shadowOf(player).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, shared.action)
        // The shared text ends in the channel path built from the original channel id.
        assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT)!!.endsWith("/channel/${SongStatusHelper(player).getCurrentOriginalChannelId()}/"))
    }

    @Test
    fun aLostConnectionOffersToTryAgain() {
        try {
            // Offline only once the channel is tapped, so the navigator has loaded and what fails
            // is the player's track loading.
            play("Nightcap") { System.setProperty("radio.server", "http://unreachable.invalid") }
            assertTrue(AppHost.waitFor {
                ShadowDialog.getLatestDialog()?.findViewById<TextView>(R.id.sub_title)?.text?.toString() == player.getString(R.string.track_connection_error)
            })
            // After the error, the player offers resume instead of pause.
            assertTrue(visible(R.id.track_resume))
        } finally {
            System.setProperty("radio.server", AppHost.server.url())
        }
    }

    /** Track history with its ending statuses and the server's listening session, and the tracking session. */
    @Test
    fun playingReportsTrackHistoryAndTheTrackingSession() {
        play("Nightcap")
        val prefs = PreferenceManager.getDefaultSharedPreferences(player)
        // The last report whose played field holds the given ending status, or null while there is
        // none.
        fun ended(status: String) = AppHost.server.plays(user).map { it["played"].toString() }.lastOrNull { "\"ending\":\"$status\"" in it }
        // A SESSION key is stored and the server knows that session.
        assertTrue(AppHost.waitFor { prefs.getString("SESSION", null)?.let(AppHost.server::hasSession) == true && visible(R.id.track_pause) })
        player.findViewById<View>(R.id.track_pause).performClick()
        assertTrue(AppHost.waitFor { ended("pause") != null })
        // Paused by the listener: the tracking session ends.
        assertTrue(AppHost.waitFor { prefs.getString("SESSION", null) == null })
        assertTrue(AppHost.waitFor { player.findViewById<View>(R.id.skipPlayback).isEnabled })
        player.findViewById<View>(R.id.track_resume).performClick()
        player.findViewById<View>(R.id.skipPlayback).performClick()
        assertTrue(AppHost.waitFor { ended("skip") != null })
        // The listening session the server gave with the first report goes with the later ones.
        val lsid = AppHost.server.plays(user).first()["lsid"]
        assertTrue(ended("skip")!!.contains("\"lsid\":\"$lsid\""))
        val menu = MenuBuilder(player)
        player.onCreateOptionsMenu(menu)
        player.onOptionsItemSelected(menu.findItem(R.id.menu_close_player))
        // Closing the player sends a final report ending with "sess".
        assertTrue(AppHost.waitFor { ended("sess") != null })
    }

    @Test
    fun turningTheVolumeDownToZeroEndsTheTrackingSession() {
        play("Tidepool")
        val prefs = PreferenceManager.getDefaultSharedPreferences(player)
        assertTrue(AppHost.waitFor { prefs.getString("SESSION", null) != null })
        val audio = player.getSystemService(android.media.AudioManager::class.java)
        // Volume zero alone is not enough: the change to system settings is also announced, so any
        // observer of those settings sees it.
        audio.setStreamVolume(android.media.AudioManager.STREAM_MUSIC, 0, 0)
        player.contentResolver.notifyChange(android.provider.Settings.System.CONTENT_URI, null)
        assertTrue(AppHost.waitFor { prefs.getString("SESSION", null) == null })
    }

    /** A second start of the running service (as a channel switch sends) adds no second set of observers; its end drops them. */
    @Test
    fun aSecondStartHandlesEachResponseOnceAndTheServicesEndReleasesItsObservers() {
        play("Tidepool")
        assertTrue(AppHost.waitFor { shown(R.id.song_title) == "Low Water" })
        val app = RuntimeEnvironment.getApplication()
        // The same channel oid with startId 2, as when the running service is started again.
        service.onStartCommand(Intent(app, MusicService::class.java).putExtra("oid", SongStatusHelper(app).getCurrentChannelId()), 0, 2)
        val queue = MusicService::class.java.getDeclaredField("playerQueue").apply { isAccessible = true }.get(service) as java.util.Queue<*>
        // The queue size before one response is posted, so only that response's effect is counted.
        val queued = queue.size
        // One track's response, as the request posts it, is queued once.
        service.serverRequest.trackResponse.value = TrackCallResponse(TrackResponse.SUCCESS, AppHost.server.url() + "/media/tide-2.m4a", Track(title = "Kelp Forest"))
        // Exactly one more; a second set of observers would queue the track twice.
        assertEquals(queued + 1, queue.size)
        endService()
        // Lets the destroy's work posted to the main looper run before the observers are checked.
        ShadowLooper.idleMainLooper()
        assertFalse(service.serverRequest.trackResponse.hasObservers())
    }

    /** The notification's cover fails to load (the placeholder has none): the notification still goes out, with its text. */
    @Test
    fun theConnectionErrorNotificationShowsItsText() {
        AppHost.start()
        val app = RuntimeEnvironment.getApplication()
        // Filled in by the receiver once the notification is broadcast with its picture.
        var sent: Notification? = null
        LocalBroadcastManager.getInstance(app).registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) { sent = intent.getParcelableExtra("notification") }
        }, IntentFilter("com.telrator.accuradio.playercommand.BIG_PIC_NOTIFICATION"))
        NotificationBuilder(app).connectionError()
        // The notification is posted with its text even though the picture broadcast comes later.
        assertEquals("Connection error", notified())
        assertTrue(AppHost.waitFor { sent != null })
    }

    /** Stopping the tracking starts no new session: neither with none stored nor when its last ping fails. */
    @Test
    fun stoppingTheTrackingStartsNoNewSession() {
        AppHost.start()
        val app = RuntimeEnvironment.getApplication()
        // A nonzero music volume, since volume zero ends the session, as the previous case shows.
        app.getSystemService(AudioManager::class.java).setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0)
        val prefs = PreferenceManager.getDefaultSharedPreferences(app)
        val tracker = TritonTracker(app, AccuRadioRepositoryImpl(AccuRadioRetrofit.getTritonRetrofitInstance()))
        // With no session stored, stopping must not store a new one within the wait.
        tracker.stopSession()
        assertFalse(AppHost.waitFor(1500) { prefs.getString("SESSION", null) != null })
        // A session stored by an earlier run of the service.
        prefs.edit().putString("SESSION", "earlier").commit()
        try {
            System.setProperty("radio.server", "http://unreachable.invalid")
            tracker.stopSession()
            // Dropped after two failed pings.
            assertTrue(AppHost.waitFor { prefs.getString("SESSION", null) == null })
        } finally {
            System.setProperty("radio.server", AppHost.server.url())
        }
        // Once dropped, no new session appears in the following 4.5 s either.
        assertFalse(AppHost.waitFor(4500) { prefs.getString("SESSION", null) != null })
    }

    // ================================================================ ads (their SDKs are stand-ins)
    private fun reported(prefix: String) = AppHost.server.plays(user).firstOrNull { it["t"].toString().startsWith(prefix) }

    @Test
    fun anUnpaidAdPlaysFromTheServiceAndIsReportedAsSuch() {
        play("Fogline")
        // While the ad plays, the title shows the music_resume_shortly text.
        assertTrue(AppHost.waitFor { shown(R.id.song_title) == player.getString(R.string.music_resume_shortly) })
        assertTrue(AppHost.waitFor { reported("ar_") != null })
        // Dew Point is the music that follows the ad.
        assertTrue(AppHost.waitFor { shown(R.id.song_title) == "Dew Point" })
    }

    /**
     * fn_as gives the ad's server, alias and duration (3000 ms, reported as 3 s); an explicit empty
     * "server=" overrides the derived one, and that request fails: the music goes on.
     */
    @Test
    fun aPaidAdPlaysThroughTheAdSdkAndTheMusicResumes() {
        play("Brass Bloom")
        assertTrue(AppHost.waitFor { shown(R.id.song_title) == player.getString(R.string.music_resume_shortly) })
        assertTrue(AppHost.waitFor { reported("standin-") != null })
        assertEquals("3", reported("standin-")!!["td"])
        assertTrue(AppHost.waitFor { shown(R.id.song_title) == "Slide Home" })
        assertTrue(AppHost.waitFor { shown(R.id.song_title) == "Copper Sunrise" })
        // The paid ad is reported exactly once.
        assertEquals(1, AppHost.server.plays(user).count { it["t"].toString().startsWith("standin-") })
    }

    @Test
    fun belowAndroid11WithTheMicrophoneAVoiceAdPlaysInstead() {
        // SDK_INT is set to 29 through reflection, so the service takes the path for versions
        // below Android 11.
        org.robolectric.util.ReflectionHelpers.setStaticField(android.os.Build.VERSION::class.java, "SDK_INT", 29)
        try {
            // The microphone permission is granted before the player opens.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.RECORD_AUDIO)
            play("Brass Bloom")
            // The longer wait leaves time for the voice ad to be chosen.
            assertTrue(AppHost.waitFor(15_000) { SongStatusHelper(player).getSong()?.ad_source == "adman" })
            assertTrue(AppHost.waitFor { shown(R.id.song_title) == "Slide Home" })
            // No paid-ad report is made on this path.
            assertEquals(null, reported("standin-"))
        } finally {
            org.robolectric.util.ReflectionHelpers.setStaticField(android.os.Build.VERSION::class.java, "SDK_INT", 35)
        }
    }

    @Test
    fun anAdSdkErrorAfterTheAdStartedLetsTheMusicGoOn() {
        play("Brass Bloom")
        assertTrue(AppHost.waitFor { reported("standin-") != null })
        val ads = MusicService::class.java.getDeclaredField("adManager").apply { isAccessible = true }.get(service) as AdManager
        // The ad manager is reset and given an error after the ad was already reported as started.
        ads.reset()
        val listener = MusicService::class.java.getDeclaredField("adListener").apply { isAccessible = true }.get(service) as AdManagerListener
        listener.onEventErrorReceived(ads, null, Error("ad failed"))
        assertTrue(AppHost.waitFor { shown(R.id.song_title) == "Slide Home" })
        assertTrue(AppHost.waitFor { shown(R.id.song_title) == "Copper Sunrise" })
    }

    /** Ads that can't be had give way to the next track; ad queries without "?" or with a pair without "=" still reach the ad SDK. */
    @Test
    fun adsThatCantBeFetchedGiveWayToTheNextTrack() {
        AppHost.start()
        val app = RuntimeEnvironment.getApplication()
        // Built without the service, over the plain retrofit instance, so loadNextTrack can be
        // driven directly.
        val request = MusicServiceRequest(AccuRadioRepositoryImpl(AccuRadioRetrofit.getRetrofitInstance(
            PreferenceManager.getDefaultSharedPreferences(app))), SongStatusHelper(app), TrackHistoryHelper(app), app)
        // The song's media path is the server's /media/ folder plus fn.
        val song = Track(title = "Low Water", primary = AppHost.server.url() + "/media/", fn = "tide-1")
        // Queues the ad and then the song, and asks for the next track, so the ad is handled
        // first.
        fun load(ad: Track) {
            request.playList.value = java.util.ArrayDeque(listOf(ad, song))
            request.loadNextTrack()
        }
        val next = mutableListOf<String?>()
        // Records the title of every track response, null for responses without a track.
        request.trackResponse.observeForever { next.add(it.track?.title) }
        // A paid ad with no query, and an unpaid one whose answer is no ad.
        for (ad in listOf(Track(ad_type = "paid"), Track(ad_type = "unpaid", fn_ar = "/c/m/json/channel_search/?k="))) {
            next.clear()
            load(ad)
            assertTrue(AppHost.waitFor { "Low Water" in next })
        }
        var asked = 0
        // Counts each answer posted on the request's ad response LiveData.
        request.adsWizzResponse.observeForever { asked++ }
        listOf("https://delivery.adhost.com/alias/radio-app", "https://delivery.adhost.com/alias/radio-app?zone=12&duration").forEachIndexed { i, query ->
            load(Track(ad_type = "paid", fn_as = query))
            // Each load must reach the ad SDK exactly once more.
            assertTrue(AppHost.waitFor { asked == i + 1 })
        }
    }

    @Test
    fun theBannerColoursItselfOnceLoaded() {
        play("Tidepool")
        val banner = player.findViewById<View>(R.id.adView)
        // The banner's background turns into the purple ColorDrawable once the banner has loaded.
        assertTrue(AppHost.waitFor { (banner.background as? android.graphics.drawable.ColorDrawable)?.color == player.getColor(R.color.purple) })
    }
}
