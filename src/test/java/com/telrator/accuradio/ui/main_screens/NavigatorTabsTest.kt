/*
 * Robolectric tests that drive NavigatorActivity's five tabs against the server that AppHost
 * serves once a listener is signed in. Every case signs in, builds the activity and picks a tab by
 * index (0 home, 1 genres, 2 history, 3 favorites, 4 settings) through helpers shared from
 * NavigatorActivityTest, then reads rows, taps them and checks that the player opens for the
 * tapped channel. History and favorites are seeded straight on the server through a repository,
 * and then the tab's fragment is told to reload by calling its onRefresh. The offline cases point
 * the "radio.server" system property at an unreachable host and put it back in finally, because
 * later cases read the same property.
 */
package com.telrator.accuradio.ui.main_screens

import android.view.View
import android.widget.ListView
import android.widget.TextView
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.RecyclerView
import com.telrator.accuradio.AppHost
import com.telrator.accuradio.R
import com.telrator.accuradio.communication.SongStatusHelper
import com.telrator.accuradio.framework.client.AccuRadioRetrofit
import com.telrator.accuradio.repository.AccuRadioRepositoryImpl
import com.telrator.accuradio.ui.NavigatorActivity
import com.telrator.accuradio.ui.NavigatorActivityTest.Companion.confirm
import com.telrator.accuradio.ui.NavigatorActivityTest.Companion.playerOpened
import com.telrator.accuradio.ui.NavigatorActivityTest.Companion.rows
import com.telrator.accuradio.ui.NavigatorActivityTest.Companion.tab
import com.telrator.accuradio.ui.NavigatorActivityTest.Companion.tap
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class NavigatorTabsTest {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * A getter, so each use builds a new repository over the app's default shared preferences; it
     * seeds and checks server state without going through the screens.
     */
    private val repository get() = AccuRadioRepositoryImpl(
        AccuRadioRetrofit.getUrlEncodedRetrofitInstance(PreferenceManager.getDefaultSharedPreferences(app)))

    /**
     * setup() runs create, start and resume; visible() attaches the window so views are laid out
     * and can be found and tapped.
     */
    private fun open(): NavigatorActivity =
        Robolectric.buildActivity(NavigatorActivity::class.java).setup().visible().get()

    /**
     * Gives null while the message view is hidden, so a waitFor on it only passes once the
     * fragment actually shows the text.
     */
    private fun message(page: View, id: Int = R.id.errorMessage) =
        page.findViewById<TextView>(id).takeIf { it.visibility == View.VISIBLE }?.text?.toString()

    @Test
    fun homeShowsSectionsAndOpensTheirChannelsAndUserChannels() {
        AppHost.signIn()
        val navigator = open()
        val list = tab(navigator, 0).findViewById<RecyclerView>(R.id.recycler_view)
        // take(4) because the home list can hold more rows after the sections, such as the
        // listener's own channels.
        assertEquals(listOf("Featured", "Tidepool", "Nightcap", "Weekend Mix"), rows(list).take(4))
        assertEquals(0, list.adapter!!.getItemViewType(0))
        tap(list, "Tidepool")
        playerOpened(navigator, "Tidepool")
        tap(list, "Weekend Mix")
        playerOpened(navigator, "Weekend Mix")
        // Opening Weekend Mix stores ch-nightcap as the original channel id, which shows the
        // player was opened for a channel derived from Nightcap.
        assertEquals("ch-nightcap", SongStatusHelper(app).getCurrentOriginalChannelId())
        (list.adapter as com.telrator.accuradio.adapter.HomeAdapter).removeItems()
        navigator.onOptionsItemSelected(RoboMenuItem(R.id.menu_refresh))
        assertTrue(AppHost.waitFor { list.adapter!!.itemCount > 0 })
    }

    @Test
    fun genresShowTheirChannelsWhichOpenThePlayer() {
        AppHost.signIn()
        val navigator = open()
        val genres = tab(navigator, 1).findViewById<RecyclerView>(R.id.recycler_view)
        assertEquals(listOf("Ambient Waves", "Late Lounge", "Open Strings", "Spoken Word"), rows(genres))
        tap(genres, "Late Lounge")
        // Lets the fragment transaction commit, so the genre's channel list is the last fragment
        // in the manager.
        ShadowLooper.idleMainLooper()
        val channels = navigator.supportFragmentManager.fragments.last().requireView()
        assertEquals(listOf("Nightcap", "Brass Bloom"), rows(channels.findViewById(R.id.recycler_view)))
        tap(channels.findViewById(R.id.recycler_view), "Brass Bloom")
        playerOpened(navigator, "Brass Bloom")
        // Back pops the channel list, so the genre list can be tapped again.
        navigator.onBackPressed()
        ShadowLooper.idleMainLooper()
        tap(genres, "Spoken Word")
        ShadowLooper.idleMainLooper()
        val empty = navigator.supportFragmentManager.fragments.last().requireView()
        // A genre with no channels shows the no_channels_found message in the pushed fragment
        // instead of rows.
        assertTrue(AppHost.waitFor { message(empty) == navigator.getString(R.string.no_channels_found) })
    }

    @Test
    fun historyListsPlayedChannelsAndRemovesOneOnConfirmation() {
        val user = AppHost.signIn()
        val navigator = open()
        val page = tab(navigator, 2)
        // Before seeding, the empty history shows its message.
        assertTrue(AppHost.waitFor { message(page) == navigator.getString(R.string.no_history_found) })
        // Asking for Fogline's channel pointer as this user is what puts it into the history the
        // tab then lists.
        runBlocking { repository.getChannelPointer("ch-fogline", "Fogline", user) }
        (NavigatorActivity.historyFragment as androidx.swiperefreshlayout.widget.SwipeRefreshLayout.OnRefreshListener).onRefresh()
        val list = page.findViewById<RecyclerView>(R.id.recycler_view)
        assertEquals(listOf("Fogline"), rows(list))
        tap(list, "Fogline")
        playerOpened(navigator, "Fogline")
        // A long press asks for confirmation; once confirmed, the server's history for the user
        // must end up empty.
        tap(list, "Fogline", long = true)
        confirm()
        assertTrue(AppHost.waitFor { runBlocking { repository.getHistory(user) }.body()!!.user_channels.isEmpty() })
    }

    @Test
    fun historyOfflineShowsTheConnectionMessage() {
        AppHost.signIn()
        System.setProperty("radio.server", "http://unreachable.invalid")
        try {
            val navigator = open()
            tab(navigator, 2)
            assertTrue(AppHost.waitFor { ShadowToast.getTextOfLatestToast() == navigator.getString(R.string.connection_failure) })
        } finally {
            System.setProperty("radio.server", AppHost.server.url())
        }
    }

    /** Pausing and resuming the screen stacks no observers: one warning per tab. */
    @Test
    fun offlineAfterPausesWarnsOncePerTab() {
        AppHost.signIn()
        val screen = Robolectric.buildActivity(NavigatorActivity::class.java).setup().visible()
        tab(screen.get(), 2)
        // Two pause and resume cycles; if each resume added observers, one failure would raise
        // more than one toast per tab.
        repeat(2) { screen.pause().resume() }
        AppHost.waitFor(2000) { false } // the resumed tabs' own requests answered
        System.setProperty("radio.server", "http://unreachable.invalid")
        try {
            // A baseline, so toasts shown before the server went away are not counted.
            val shown = ShadowToast.shownToastCount()
            listOf(NavigatorActivity.browseFragment, NavigatorActivity.historyFragment)
                .forEach { (it as androidx.swiperefreshlayout.widget.SwipeRefreshLayout.OnRefreshListener).onRefresh() }
            AppHost.waitFor(3000) { false }
            // Exactly two: one for the browse tab and one for the history tab.
            assertEquals(shown + 2, ShadowToast.shownToastCount())
        } finally {
            System.setProperty("radio.server", AppHost.server.url())
        }
    }

    @Test
    fun favoritesListTheListenersChannelsAndRemoveOneOnConfirmation() {
        val user = AppHost.signIn()
        val navigator = open()
        val page = tab(navigator, 3)
        assertTrue(AppHost.waitFor { message(page) == navigator.getString(R.string.no_favorites_found) })
        // The pointer's _id.oid is the id the favorite is stored under.
        val pointer = runBlocking { repository.getChannelPointer("ch-porchlight", "Porchlight", user) }.body()!!
        runBlocking { repository.addFavorite(user, pointer._id!!.oid!!) }
        (NavigatorActivity.favoritesFragment as androidx.swiperefreshlayout.widget.SwipeRefreshLayout.OnRefreshListener).onRefresh()
        val list = page.findViewById<RecyclerView>(R.id.recycler_view)
        assertEquals(listOf("Porchlight"), rows(list))
        tap(list, "Porchlight")
        playerOpened(navigator, "Porchlight")
        tap(list, "Porchlight", long = true)
        confirm()
        // isNullOrEmpty, because an empty favorites answer may carry no channel list at all.
        assertTrue(AppHost.waitFor { runBlocking { repository.getFavorites(user) }.body()!!.channels.isNullOrEmpty() })
    }

    @Test
    fun settingsRowsOpenWhatTheySay() {
        AppHost.signIn()
        val navigator = open()
        val rows = tab(navigator, 4).findViewById<ListView>(android.R.id.list)
        // Clicks each of the first six rows; getView with a null convertView builds a fresh row
        // view to pass as the clicked view.
        val opened = (0 until 6).map { row ->
            rows.performItemClick(rows.adapter.getView(row, null, rows), row, row.toLong())
            // nextStartedActivity takes the intent off the queue, so each row reads the one it
            // started.
            shadowOf(navigator).nextStartedActivity.dataString
        }
        // The URIs the six rows start, in row order.
        assertEquals(listOf("market://details?id=com.telrator.accuradio", "http://help.streamco.example",
            "https://support.streamco.example/hc/en-us/articles/360001468073-Terms-of-Use",
            "https://support.streamco.example/hc/en-us/articles/115004292373-Privacy-policy",
            "fb://profile/YOUR_FACEBOOK_PAGE_ID", "twitter://user?user_id=YOUR_TWITTER_USER_ID"), opened)
    }
}
