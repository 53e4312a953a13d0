/*
 * Follows site links through DeepLinkRouter and checks which screens it starts and with what
 * extras. A channel link opens the player and the navigator, and a genre link opens the navigator
 * on its genres tab. An unknown link opens only the navigator, and a signed-out link goes through
 * LoginActivity first. follow resolves each link through the package manager, which proves the
 * manifest filter picks the router. opened gathers every start into one list across waits, so
 * earlier starts are not lost.
 */
package com.telrator.accuradio.deeplink

import android.content.Intent
import android.net.Uri
import androidx.recyclerview.widget.RecyclerView
import com.telrator.accuradio.AppHost
import com.telrator.accuradio.R
import com.telrator.accuradio.ui.NavigatorActivity
import com.telrator.accuradio.ui.NavigatorActivityTest.Companion.rows
import com.telrator.accuradio.ui.login.LoginActivity
import com.telrator.accuradio.ui.login.LoginActivityTest.Companion.signIn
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
class DeepLinkRouterTest {
    /**
     * Gathers all starts seen across calls, since nextStartedActivity removes each intent as it is
     * read.
     */
    private val opened = mutableListOf<Intent>()

    /** Follows a site link as Android does: the manifest's filter picks the router, which runs. */
    private fun follow(path: String): DeepLinkRouter {
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("https://www.accuradio.com$path"))
        val app = RuntimeEnvironment.getApplication()
        // Fails the test if the manifest's filter no longer resolves the link to the router.
        assertEquals(DeepLinkRouter::class.java.name, app.packageManager.resolveActivity(link, 0)!!.activityInfo.name)
        return Robolectric.buildActivity(DeepLinkRouter::class.java, link).setup().get()
    }

    private fun opened(router: DeepLinkRouter, screen: Class<*>): Intent? {
        // Drains the router's start queue into opened on each poll until a start for screen
        // appears or waitFor gives up, in which case the result below is null.
        AppHost.waitFor { generateSequence { shadowOf(router).nextStartedActivity }.forEach(opened::add); opened.any { it.component?.className == screen.name } }
        // The last match is returned, so a screen started twice gives its latest intent.
        return opened.lastOrNull { it.component?.className == screen.name }
    }

    @Test
    fun aChannelLinkOpensThePlayerOnThatChannelFromItsArtist() {
        AppHost.signIn()
        val router = follow("/channel/porchlight/wren-alder")
        val player = opened(router, PlayerActivity::class.java)!!
        assertEquals("ar-wren-alder", player.getStringExtra("first_artist"))
        assertEquals("default", opened(router, NavigatorActivity::class.java)!!.getStringExtra("param"))
    }

    @Test
    fun aBrandLinkLandsOnTheGenresTabWithTheBrandsChannels() {
        AppHost.signIn()
        val intent = opened(follow("/genre/late-lounge"), NavigatorActivity::class.java)!!
        assertEquals("Late Lounge", intent.getStringExtra("name"))
        // The navigator is built from the router's own intent. Tab 1 must be selected, and the
        // last fragment's list must show the genre's two channels in order.
        val navigator = Robolectric.buildActivity(NavigatorActivity::class.java, intent).setup().visible().get()
        ShadowLooper.idleMainLooper()
        assertEquals(1, navigator.findViewById<androidx.viewpager.widget.ViewPager>(R.id.pager).currentItem)
        val channels = navigator.supportFragmentManager.fragments.last().requireView()
        assertEquals(listOf("Nightcap", "Brass Bloom"), rows(channels.findViewById<RecyclerView>(R.id.recycler_view)))
    }

    @Test
    fun anUnknownLinkLeavesTheNavigatorOnItsFirstTab() {
        AppHost.signIn()
        val router = follow("/channel/no-such-channel")
        assertEquals("default", opened(router, NavigatorActivity::class.java)!!.getStringExtra("param"))
        // Reads the gathered list directly so that any player start at all, not only the last,
        // fails the test.
        assertEquals(null, opened.firstOrNull { it.component?.className == PlayerActivity::class.java.name })
    }

    @Test
    fun signedOutALinkOpensTheLoginScreenAndIsFollowedOnceSignedIn() {
        AppHost.start()
        val router = follow("/channel/porchlight/wren-alder")
        val request = opened(router, LoginActivity::class.java)!!
        val controller = Robolectric.buildActivity(LoginActivity::class.java, request)
        // Set before setup so LoginActivity has a calling activity from its first callback, as
        // when started for a result.
        shadowOf(controller.get()).setCallingActivity(router.componentName)
        val login = controller.setup().get()
        // Signs in through the screen with the shared helper; finishing is awaited since the reply
        // arrives asynchronously.
        signIn(login, "listener@example.org", "secret")
        assertTrue(AppHost.waitFor { login.isFinishing })
        // The login screen hands back to the router below it and opens nothing over it.
        assertEquals(null, shadowOf(login).nextStartedActivity)
        // Results are passed back by hand; the router then resumes the link and starts the player
        // with the same artist as when signed in.
        shadowOf(router).receiveResult(request, shadowOf(login).resultCode, shadowOf(login).resultIntent)
        assertEquals("ar-wren-alder", opened(router, PlayerActivity::class.java)!!.getStringExtra("first_artist"))
    }
}
