/*
 * Follows a search from the navigator to SearchChannelActivity, then checks the result list, the
 * player bar and that tapping a result opens the player. A recursive find walks the view tree to
 * reach the Search entry and the SearchView. Submitting the query makes the navigator start the
 * search activity, and a second Robolectric controller builds that screen from the started intent.
 * A song stored through SongStatusHelper beforehand is what makes the search screen's player bar
 * visible; rows and tap come from NavigatorActivityTest.
 */
package com.telrator.accuradio.ui.channels

import android.content.Intent
import android.view.View
import androidx.appcompat.widget.SearchView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.RecyclerView
import com.telrator.accuradio.AppHost
import com.telrator.accuradio.R
import com.telrator.accuradio.communication.SongStatusHelper
import com.telrator.accuradio.model.Track
import com.telrator.accuradio.ui.NavigatorActivity
import com.telrator.accuradio.ui.NavigatorActivityTest.Companion.rows
import com.telrator.accuradio.ui.NavigatorActivityTest.Companion.tap
import com.telrator.accuradio.ui.player.PlayerActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class SearchChannelActivityTest {
    /**
     * Returns the view itself if it matches, otherwise the first match among its children,
     * searched depth first in child order, or null.
     */
    private fun <T : View> find(view: View, match: (View) -> Boolean): T? = (view.takeIf(match)
        ?: (view as? android.view.ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { find<T>(group.getChildAt(it), match) } }) as T?

    @Test
    fun aSearchFromTheNavigatorListsMatchesThatOpenThePlayer() {
        AppHost.signIn()
        val songs = SongStatusHelper(RuntimeEnvironment.getApplication())
        songs.putSong(Track(title = "Tide 1", track_artist = "Wren Alder"))
        songs.setStatus(true)
        val navigator = Robolectric.buildActivity(NavigatorActivity::class.java).setup().visible().get()
        ShadowLooper.idleMainLooper()
        find<View>(navigator.window.decorView) { (it as? android.widget.TextView)?.text?.toString() == "Search" }!!.performClick()
        val search = find<SearchView>(navigator.window.decorView) { it is SearchView }!!
        // Passing true submits the query, which makes the navigator start SearchChannelActivity
        // with it.
        search.setQuery("lounge", true)
        val intent = shadowOf(navigator).nextStartedActivity
        val screen = Robolectric.buildActivity(SearchChannelActivity::class.java, intent).setup().visible().get()
        val list = screen.findViewById<RecyclerView>(R.id.recycler_view)
        // For the query lounge the list holds Nightcap then Brass Bloom, in that order.
        assertEquals(listOf("Nightcap", "Brass Bloom"), rows(list))
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.search_player_bar).visibility)
        // A STOPPED local broadcast makes the bar show its resume button once the looper idles.
        LocalBroadcastManager.getInstance(screen).sendBroadcast(Intent("com.example.android.supportv4.STOPPED"))
        ShadowLooper.idleMainLooper()
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.playerStatusResume).visibility)
        tap(list, "Nightcap")
        // Tapping Nightcap starts PlayerActivity asynchronously and makes Nightcap the current
        // channel.
        assertTrue(AppHost.waitFor { shadowOf(screen).peekNextStartedActivity()?.component?.className == PlayerActivity::class.java.name })
        assertEquals("Nightcap", songs.getCurrentChannel())
    }
}
