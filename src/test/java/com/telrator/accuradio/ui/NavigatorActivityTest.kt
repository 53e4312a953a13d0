/*
 * Opens NavigatorActivity under Robolectric, with a signed-in user or none, and checks its
 * start-up work. That covers the CSRF token fetch, the one-off notice, the rating prompt counted
 * in ar_opens, the offline retry dialog, the redirect to login, and the mini player bar that
 * mirrors SongStatusHelper and broadcasts player commands. State carries between openings through
 * the default shared preferences, which AppHost.signIn or AppHost.start prepare first. The
 * companion helpers read and tap RecyclerView rows, switch pager tabs and confirm that
 * PlayerActivity was started; other screens' tests import them.
 */
package com.telrator.accuradio.ui

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.afollestad.materialdialogs.MaterialDialog
import com.telrator.accuradio.AppHost
import com.telrator.accuradio.R
import com.telrator.accuradio.communication.SongStatusHelper
import com.telrator.accuradio.model.Track
import com.telrator.accuradio.ui.login.LoginActivity
import com.telrator.accuradio.ui.player.PlayerActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class NavigatorActivityTest {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * The activity keeps csrf, csrf_cookie, ar_opens, alert and has_rated here, so tests seed and
     * read these keys directly.
     */
    private val prefs get() = PreferenceManager.getDefaultSharedPreferences(app)

    /**
     * Each call builds a new activity, which the app counts as one more opening in ar_opens.
     */
    private fun open(): NavigatorActivity =
        Robolectric.buildActivity(NavigatorActivity::class.java).setup().visible().get()

    /**
     * Collects the actions of matching local broadcasts in arrival order; LocalBroadcastManager
     * delivers through the main looper, so callers idle it before reading the list.
     */
    private fun received(vararg actions: String): MutableList<String> {
        val seen = mutableListOf<String>()
        val receiver = object : android.content.BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) { seen.add(intent.action!!) }
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, android.content.IntentFilter().apply { actions.forEach(::addAction) })
        return seen
    }

    @Test
    fun startupFetchesTheCsrfTokenAndShowsTheNoticeOnce() {
        AppHost.signIn()
        open()
        // The token arrives asynchronously; once csrf is non-blank, csrf_cookie must begin with
        // csrftoken= followed by the trimmed token.
        assertTrue(AppHost.waitFor { !prefs.getString("csrf", null).isNullOrBlank() })
        assertTrue(prefs.getString("csrf_cookie", null)!!.startsWith("csrftoken=" + prefs.getString("csrf", null)!!.trim()))
        // The first opening shows the MaterialDialog notice; the second must not show it, and
        // after two openings ar_opens is 2.
        assertTrue(ShadowDialog.getLatestDialog() is MaterialDialog)
        ShadowDialog.getLatestDialog().dismiss()
        open()
        assertTrue(ShadowDialog.getLatestDialog().let { it !is MaterialDialog || !it.isShowing })
        assertEquals(2, prefs.getInt("ar_opens", 0))
    }

    @Test
    fun everyThirdOpeningAsksForARatingUntilAnswered() {
        AppHost.signIn()
        // With ar_opens at 2 and alert set, this opening is the third, so the rating prompt
        // appears with Rate app as its positive button.
        prefs.edit().putInt("ar_opens", 2).putBoolean("alert", true).commit()
        open()
        val prompt = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("Rate app", prompt.getButton(AlertDialog.BUTTON_POSITIVE).text)
        // Answering with the negative button stores has_rated as yes once the looper has idled.
        prompt.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        ShadowLooper.idleMainLooper()
        assertEquals("yes", prefs.getString("has_rated", null))
    }

    @Test
    fun offlineStartupWaitsForTheConnectionAndTriesAgain() {
        AppHost.signIn()
        val network = shadowOf(app.getSystemService(ConnectivityManager::class.java))
        // The real network info is kept so it can be restored before the retry.
        val online = app.getSystemService(ConnectivityManager::class.java).activeNetworkInfo
        network.setActiveNetworkInfo(null)
        // With no active network the activity shows a dialog whose negative button reads Try
        // again, and USERID stays null.
        val navigator = open()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("Try again", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).text)
        assertNull(navigator.USERID)
        network.setActiveNetworkInfo(online)
        // Once the network is back, Try again reruns start-up, and after idling USERID is set.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        ShadowLooper.idleMainLooper()
        assertNotNull(navigator.USERID)
    }

    @Test
    fun withNoStoredUserItOpensTheLoginScreen() {
        // AppHost.start without signIn leaves no stored user, so the navigator starts
        // LoginActivity and finishes itself.
        AppHost.start()
        val navigator = open()
        assertEquals(LoginActivity::class.java.name, shadowOf(navigator).nextStartedActivity.component?.className)
        assertTrue(navigator.isFinishing)
    }

    @Test
    fun theMiniPlayerFollowsPlaybackAndSendsItsCommands() {
        AppHost.signIn()
        // With no song stored the bar is hidden; the second opening, after putSong and
        // setStatus(true), shows it with the title and artist.
        assertEquals(View.GONE, open().findViewById<View>(R.id.playerStatus).visibility)
        val songs = SongStatusHelper(app)
        songs.putSong(Track(title = "Tide 1", track_artist = "Wren Alder"))
        songs.setStatus(true)
        val navigator = open()
        val bar = navigator.findViewById<View>(R.id.playerStatus)
        assertEquals(View.VISIBLE, bar.visibility)
        assertEquals("Tide 1", navigator.findViewById<TextView>(R.id.playerStatusText).text.toString())
        assertEquals("Wren Alder", navigator.findViewById<TextView>(R.id.playerStatusTextArtist).text.toString())
        // Pause then resume must broadcast STOP_PLAYBACK then RESUME_PLAYBACK in that order.
        val commands = received("com.telrator.accuradio.playercommand.STOP_PLAYBACK", "com.telrator.accuradio.playercommand.RESUME_PLAYBACK")
        navigator.findViewById<View>(R.id.playerStatusPause).performClick()
        navigator.findViewById<View>(R.id.playerStatusResume).performClick()
        ShadowLooper.idleMainLooper()
        assertEquals(listOf("com.telrator.accuradio.playercommand.STOP_PLAYBACK", "com.telrator.accuradio.playercommand.RESUME_PLAYBACK"), commands)
        // Both the bar and the Now playing menu item start PlayerActivity; nextStartedActivity
        // pops each intent, so the second check sees only the second start.
        bar.performClick()
        assertEquals(PlayerActivity::class.java.name, shadowOf(navigator).nextStartedActivity.component?.className)
        navigator.onOptionsItemSelected(RoboMenuItem(R.id.menu_now_playing))
        assertEquals(PlayerActivity::class.java.name, shadowOf(navigator).nextStartedActivity.component?.className)
    }

    companion object {
        /** The rows a tab's list shows, once loaded. */
        fun rows(list: RecyclerView): List<String> {
            // Measures and lays the list out at 480 by 4000 pixels so RecyclerView binds holders;
            // without layout, findViewHolderForAdapterPosition returns null and the !! throws, as
            // it would for a row beyond that height.
            AppHost.waitFor { (list.adapter?.itemCount ?: 0) > 0 }
            list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
            list.layout(0, 0, 480, 4000)
            return (0 until list.adapter!!.itemCount).map { position ->
                val item = list.findViewHolderForAdapterPosition(position)!!.itemView
                ((item as? TextView) ?: item.findViewById(R.id.channel_name) ?: item.findViewById(R.id.genre_name)).text.toString()
            }
        }

        fun tap(list: RecyclerView, row: String, long: Boolean = false) {
            // The row text must match exactly; rows() also lays the list out, so the holder for
            // that position exists.
            val position = rows(list).indexOf(row)
            val item = list.findViewHolderForAdapterPosition(position)!!.itemView
            if (long) item.performLongClick() else item.performClick()
        }

        fun tab(navigator: NavigatorActivity, index: Int): View {
            // Setting currentItem and idling lets the pager create the fragment before
            // requireView; indexes run home, browse, history, favorites, settings.
            navigator.findViewById<ViewPager>(R.id.pager).currentItem = index
            ShadowLooper.idleMainLooper()
            val fragment = listOf(NavigatorActivity.homeFragment, NavigatorActivity.browseFragment,
                NavigatorActivity.historyFragment, NavigatorActivity.favoritesFragment, NavigatorActivity.settingsFragment)[index]
            return fragment.requireView()
        }

        fun playerOpened(navigator: NavigatorActivity, channelName: String) {
            // Peeks while waiting, then pops the intent so later checks see only newer starts; the
            // chosen channel is read back from SongStatusHelper.
            assertTrue(AppHost.waitFor { shadowOf(navigator).peekNextStartedActivity()?.component?.className == PlayerActivity::class.java.name })
            shadowOf(navigator).nextStartedActivity
            assertEquals(channelName, SongStatusHelper(RuntimeEnvironment.getApplication()).getCurrentChannel())
        }

        fun confirm() {
            // The latest dialog's confirm control is looked up by R.id.positive, not as a standard
            // dialog button.
            ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.positive).performClick()
        }
    }
}
