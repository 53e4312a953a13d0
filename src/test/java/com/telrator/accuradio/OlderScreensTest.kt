/*
 * Drives the DeepLinkRouter, LoginActivity, ChannelsActivity and FavoritesFragment screens under
 * Robolectric against the shared AppHost server, as Android would start them. The first test
 * follows a link opened while signed out: it goes through the sign-in screen and back. The second
 * checks the channel list's mini-player and its load-failure dialog. The third removes a favorite
 * right after a refresh broadcast. Each test starts from AppHost.start() or AppHost.signIn() and
 * polls asynchronous work with AppHost.waitFor. The static AccuRadioService.PLAYING flag is reset
 * after every test so that one test's playing state cannot reach another.
 */
package com.telrator.accuradio

import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.ListView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.FragmentActivity
import androidx.preference.PreferenceManager
import com.telrator.accuradio.framework.client.AccuRadioRetrofit
import com.telrator.accuradio.repository.AccuRadioRepositoryImpl
import com.telrator.accuradio.ui.NavigatorActivity
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper

/** The older version's screens, kept beside the app's own, run as Android would start them. */
@RunWith(RobolectricTestRunner::class)
class OlderScreensTest {
    /**
     * Runs after each test, pass or fail, because PLAYING is static and outlives the test
     * instance; the channel-list test sets it to true.
     */
    @After
    fun stopPlaying() {
        AccuRadioService.PLAYING = false
    }

    /**
     * The router parses the link with no account signed in, so it must send the user to
     * LoginActivity first. It then resumes with the login's result and opens NavigatorActivity,
     * whose name extra must be "Café Lounge" with its accent intact.
     */
    @Test
    fun aLinkOpenedSignedOutIsResolvedOnceSignedInWithItsNameIntact() {
        AppHost.start()
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("http://www.streaming.example/genre/cafe-lounge"))
        val router = Robolectric.buildActivity(DeepLinkRouter::class.java, link).setup().get()
        val request = shadowOf(router).nextStartedActivity
        assertEquals(LoginActivity::class.java.name, request.component!!.className)
        val controller = Robolectric.buildActivity(LoginActivity::class.java, request)
        // Set before setup so LoginActivity has a calling activity from its first lifecycle
        // callback, as when it is started for a result.
        shadowOf(controller.get()).setCallingActivity(router.componentName)
        val login = controller.setup().get()
        // Feeds a success reply straight into the task's post-execute step, skipping the network;
        // the screen must accept this single-quoted JSON and finish.
        login.LoginPost().onPostExecute("{'status': 'ok', 'username': 'listener', 'email': 'listener@example.org'}")
        assertTrue(login.isFinishing)
        // The login screen hands back to the router below it and opens nothing over it.
        assertEquals(null, shadowOf(login).nextStartedActivity)
        // Robolectric does not pass results between activities by itself, so the login's result
        // code and intent are handed to the router by hand, which is what resumes the route.
        shadowOf(router).receiveResult(request, shadowOf(login).resultCode, shadowOf(login).resultIntent)
        val app = shadowOf(RuntimeEnvironment.getApplication())
        var navigator: Intent? = null
        // The navigator start is recorded on the application's shadow, not the router's, and may
        // arrive later, so each poll drains every queued start and keeps the NavigatorActivity
        // one.
        assertTrue(AppHost.waitFor {
            generateSequence { app.nextStartedActivity }.forEach { if (it.component?.className == NavigatorActivity::class.java.name) navigator = it }
            navigator != null
        })
        assertEquals("Café Lounge", navigator!!.getStringExtra("name"))
    }

    /**
     * The genre intent carries the param and name extras the list reads. The first half checks the
     * player bar follows PLAYING across a pause and resume. The second half points the server at
     * an unreachable port and expects an error dialog with the spinner hidden.
     */
    @Test
    fun theChannelListShowsTheMiniPlayerOnReturnAndSaysWhenItCannotLoad() {
        AppHost.signIn()
        val genre = Intent().putExtra("param", "lounge").putExtra("name", "Late Lounge")
        val controller = Robolectric.buildActivity(ChannelsActivity::class.java, genre).setup()
        val list = controller.get()
        // Waits for the two channels the server lists for the lounge param before the player bar
        // is checked.
        assertTrue(AppHost.waitFor { list.findViewById<ListView>(R.id.audio_list).adapter?.count == 2 })
        assertEquals(View.GONE, list.findViewById<View>(R.id.playerStatus).visibility)
        AccuRadioService.PLAYING = true
        // The bar must follow PLAYING once the screen returns to the front, which this pause and
        // resume reproduce.
        controller.pause().resume()
        assertEquals(View.VISIBLE, list.findViewById<View>(R.id.playerStatus).visibility)

        val server = System.getProperty("radio.server")
        // Nothing normally listens on loopback port 1, so the connection is refused quickly and
        // the failure path runs; finally restores the property for later tests.
        System.setProperty("radio.server", "http://127.0.0.1:1")
        try {
            val failed = Robolectric.buildActivity(ChannelsActivity::class.java, genre).setup().get()
            assertTrue(AppHost.waitFor { ShadowDialog.getLatestDialog() is AlertDialog })
            assertEquals(View.GONE, failed.findViewById<View>(R.id.progress_bar).visibility)
        } finally {
            System.setProperty("radio.server", server)
        }
    }

    /**
     * A refresh broadcast starts a reload of the favorites. Confirming a removal before that
     * reload returns must still empty the adapter already on screen and delete the favorite on the
     * server.
     */
    @Test
    fun aFavoriteRemovedRightAfterARefreshLeavesTheListAndTheServer() {
        val user = AppHost.signIn()
        // A repository outside any screen, used to seed one favorite and later to check that it is
        // gone.
        val repository = AccuRadioRepositoryImpl(AccuRadioRetrofit.getUrlEncodedRetrofitInstance(
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())))
        // Looks up the channel's server-side record, whose oid is what addFavorite takes.
        val pointer = runBlocking { repository.getChannelPointer("ch-porchlight", "Porchlight", user) }.body()!!
        runBlocking { repository.addFavorite(user, pointer._id!!.oid!!) }
        val host = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        val favorites = FavoritesFragment()
        host.supportFragmentManager.beginTransaction().add(android.R.id.content, favorites).commitNow()
        assertTrue(AppHost.waitFor { favorites.listView.adapter?.count == 1 })
        // Kept so the check below applies to the adapter the user saw when the dialog opened, even
        // if the reload swaps in a new one.
        val shown = favorites.listView.adapter

        // The refresh arrives; the user confirms before its reload has come back.
        favorites.mReceiver.onReceive(host, Intent(FavoritesFragment.REFRESH_NAVIGATOR))
        // Position 0 is the one favorite; the long press opens the framework AlertDialog whose
        // positive button confirms removal.
        favorites.listView.onItemLongClickListener.onItemLongClick(favorites.listView, null, 0, 0)
        (ShadowDialog.getLatestDialog() as android.app.AlertDialog).getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick()
        // Runs the main-thread work queued by the click before the adapter count is read.
        ShadowLooper.idleMainLooper()
        assertEquals(0, shown.count)
        // Polled because the delete completes off the main thread; a null list and an empty one
        // both count as no favorites.
        assertTrue(AppHost.waitFor { runBlocking { repository.getFavorites(user) }.body()!!.channels.isNullOrEmpty() })
    }
}
