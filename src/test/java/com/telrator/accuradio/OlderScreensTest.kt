package com.telrator.accuradio

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.ListView
import androidx.appcompat.app.AlertDialog
import com.telrator.accuradio.ui.NavigatorActivity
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

/** The older version's screens, kept beside the app's own, run as Android would start them. */
@RunWith(RobolectricTestRunner::class)
class OlderScreensTest {
    @After
    fun stopPlaying() {
        AccuRadioService.PLAYING = false
    }

    @Test
    fun aLinkOpenedSignedOutIsResolvedOnceSignedInWithItsNameIntact() {
        AppHost.start()
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("http://www.streaming.example/genre/cafe-lounge"))
        val router = Robolectric.buildActivity(DeepLinkRouter::class.java, link).setup().get()
        val login = shadowOf(router).nextStartedActivityForResult
        assertEquals(LoginActivity::class.java.name, login.intent.component!!.className)
        AppHost.signIn()
        shadowOf(router).receiveResult(login.intent, Activity.RESULT_CANCELED, null)
        val app = shadowOf(RuntimeEnvironment.getApplication())
        var navigator: Intent? = null
        assertTrue(AppHost.waitFor {
            generateSequence { app.nextStartedActivity }.forEach { if (it.component?.className == NavigatorActivity::class.java.name) navigator = it }
            navigator != null
        })
        assertEquals("Café Lounge", navigator!!.getStringExtra("name"))
    }

    @Test
    fun theChannelListShowsTheMiniPlayerOnReturnAndSaysWhenItCannotLoad() {
        AppHost.signIn()
        val genre = Intent().putExtra("param", "lounge").putExtra("name", "Late Lounge")
        val controller = Robolectric.buildActivity(ChannelsActivity::class.java, genre).setup()
        val list = controller.get()
        assertTrue(AppHost.waitFor { list.findViewById<ListView>(R.id.audio_list).adapter?.count == 2 })
        assertEquals(View.GONE, list.findViewById<View>(R.id.playerStatus).visibility)
        AccuRadioService.PLAYING = true
        controller.pause().resume()
        assertEquals(View.VISIBLE, list.findViewById<View>(R.id.playerStatus).visibility)

        val server = System.getProperty("radio.server")
        System.setProperty("radio.server", "http://127.0.0.1:1")
        try {
            val failed = Robolectric.buildActivity(ChannelsActivity::class.java, genre).setup().get()
            assertTrue(AppHost.waitFor { ShadowDialog.getLatestDialog() is AlertDialog })
            assertEquals(View.GONE, failed.findViewById<View>(R.id.progress_bar).visibility)
        } finally {
            System.setProperty("radio.server", server)
        }
    }
}
