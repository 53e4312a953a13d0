/*
 * Checks single pieces of the Java-side code one at a time: a stream copy helper, the CSRF fetch,
 * the ping tracker, ad tracking requests, next-song parsing, the service's broadcast handling and
 * timer, and the sign-in and register screens' error replies. request() captures outgoing HTTP
 * calls. It installs a default ProxySelector that sends every request to a one-shot loopback
 * socket, answers with a fixed reply and returns what was sent. Much of the service's state is
 * static, so tests set only the fields they need and reset them in finally blocks.
 */
package com.telrator.accuradio

import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.preference.PreferenceManager
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.InetAddress
import java.net.Proxy
import java.net.ProxySelector
import java.net.ServerSocket
import java.net.SocketAddress
import java.net.URI
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit

/** The older Java version's service, tracker, sign-in screens and helpers, kept in the build. */
@RunWith(RobolectricTestRunner::class)
class OlderVersionTest {
    /**
     * A getter, so each use reads the application Robolectric made for the running test.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private val prefs get() = PreferenceManager.getDefaultSharedPreferences(app)

    /**
     * Runs [call] with a loopback socket as every HTTP request's proxy, as the tracker's host would
     * answer it with [reply]; gives the request line and body of the one request it takes.
     */
    private fun request(reply: String, call: (String) -> Unit): String = ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { socket ->
        val request = CompletableFuture.supplyAsync {
            // accept runs once, so only the first connection the call makes is read and answered.
            socket.accept().use { client ->
                val input = client.getInputStream().bufferedReader()
                // Header lines are read up to the blank line that ends them; the first is the
                // request line.
                val head = generateSequence { input.readLine() }.takeWhile { it.isNotEmpty() }.toList()
                // Header names match ignoring case; with no Content-Length, as for a GET, the body
                // is taken as empty.
                val length = head.firstOrNull { it.startsWith("Content-Length:", true) }?.substringAfter(':')?.trim()?.toInt() ?: 0
                // read may return fewer chars than asked, so it loops until length chars are in.
                val body = CharArray(length).also { var n = 0; while (n < length) n += input.read(it, n, length - n) }
                // An exact Content-Length with Connection: close lets the client finish reading
                // without waiting for more.
                client.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: ${reply.length}\r\nConnection: close\r\n\r\n$reply".toByteArray())
                // Request line and body on separate lines, which the tests search with contains or
                // startsWith.
                head.first() + "\n" + String(body)
            }
        }
        // The JVM-wide default is saved because the replacement affects every HTTP client in the
        // process; finally puts it back.
        val proxies = ProxySelector.getDefault()
        ProxySelector.setDefault(object : ProxySelector() {
            // Every URI, whatever its host, is sent to the loopback socket, so a request built on
            // a fixed host still lands here.
            override fun select(uri: URI) = listOf(Proxy(Proxy.Type.HTTP, socket.localSocketAddress))
            // Connection failures are ignored here; a client that cannot connect reports its own
            // error through call.
            override fun connectFailed(uri: URI, sa: SocketAddress, e: IOException) {}
        })
        // call gets the socket's own address for tests that build their URL from it.
        try { call("http://127.0.0.1:${socket.localPort}") } finally { ProxySelector.setDefault(proxies) }
        // Waits up to five seconds; if no request arrives, get throws TimeoutException and the
        // test fails.
        request.get(5, TimeUnit.SECONDS)
    }

    /**
     * The stream yields three bytes and then throws; CopyStream must let that IOException out
     * instead of ending with a partial copy.
     */
    @Test
    fun copyStreamReportsAFailedRead() {
        val dropped = object : InputStream() {
            var left = 3
            override fun read() = if (left-- > 0) 'a'.code else throw IOException("connection reset")
        }
        assertThrows(IOException::class.java) { Utils.CopyStream(dropped, ByteArrayOutputStream()) }
    }

    /**
     * A stored token and cookie are written first. A failed fetch must then leave both values
     * exactly as they were.
     */
    @Test
    fun aFailedCsrfFetchKeepsTheStoredToken() {
        AppHost.start()
        prefs.edit().putString("csrf", "token1").putString("csrf_cookie", "csrftoken=token1; domain=127.0.0.1").commit()
        // Binding port 0 picks a free port and use closes it at once, so nothing listens there
        // when the fetch connects.
        System.setProperty("radio.server", "http://127.0.0.1:" + ServerSocket(0).use { it.localPort })
        // doInBackground runs on the test thread; finally points the property back at AppHost's
        // server whether or not it throws.
        try { FetchCSRF(app).doInBackground() } finally { System.setProperty("radio.server", AppHost.server.url()) }
        assertEquals("token1", prefs.getString("csrf", null))
        assertEquals("csrftoken=token1; domain=127.0.0.1", prefs.getString("csrf_cookie", null))
    }

    /**
     * With no session, a reply lacking one must leave ANDO_SESSION null without the task failing.
     * With a session set, both queued pings must go out in one request body, in queue order.
     */
    @Test
    fun theTrackerSendsEveryQueuedPingAndOutlivesASessionReplyWithoutASession() {
        AppHost.start()
        prefs.edit().putString("andoUser", "L1").commit()
        try {
            AccuRadioService.ANDO_SESSION = null
            // The reply is an empty root element, so there is no session for the tracker to read.
            request("<lt-mobile/>") { AndoTracker(app).doInBackground() }
            assertNull(AccuRadioService.ANDO_SESSION)
            AccuRadioService.ANDO_SESSION = "S1"
            AccuRadioService.PINGS = mutableListOf(1000L, 2000L)
            val burst = request("") { AndoTracker(app).doInBackground() }
            // The whole captured request is the failure message, so a mismatch shows what was
            // sent.
            assertTrue(burst, burst.contains("<ping timestamp='1000' /><ping timestamp='2000' />"))
        } finally {
            // Reset even on failure, since ANDO_SESSION is static and would otherwise carry into
            // other tests.
            AccuRadioService.ANDO_SESSION = null
        }
    }

    @Test
    fun anAdTrackingEventRequestsItsUrl() {
        // The task runs on the test thread with the full tracking URL; the captured request line
        // must begin with that path and query unchanged.
        val hit = request("") { url -> AccuRadioService().AdsWizzTracking().doInBackground("$url/track?event=start&ad=7") }
        assertTrue(hit, hit.startsWith("GET /track?event=start&ad=7 "))
    }

    @Test
    fun theServiceReadsTheNextSongsArtistId() {
        // The static playback flags and index are set before the call; index 0 picks the one entry
        // in PLAYLIST.
        AccuRadioService.PLAYING = true
        AccuRadioService.KILLED = false
        AccuRadioService.CURRENTSONG = 0
        // The ${'$'} escape writes a literal $ in the raw string, giving keys named $oid. NEXT_TID
        // is expected from the song's _id and NEXT_AID from its artist.
        AccuRadioService.PLAYLIST = JSONArray("""[{"title": "Tide 1", "track_artist": "Wren Alder", "fn": "tide1",
            "album": {"title": "Shore"}, "_id": {"${'$'}oid": "t1"}, "artist": {"${'$'}oid": "a1"}}]""")
        try {
            AccuRadioService().getNextSong()
        } finally {
            AccuRadioService.PLAYING = false
        }
        assertEquals("t1", AccuRadioService.NEXT_TID)
        assertEquals("a1", AccuRadioService.NEXT_AID)
    }

    /**
     * The stop and resume commands are sent while nothing plays and must be handled without error.
     * Each of the two start commands then sets up a tracker timer, and the second must replace the
     * first.
     */
    @Test
    fun theServicePausesWithoutANotificationAndKeepsOneTrackerTimer() {
        AppHost.start()
        AccuRadioService.PLAYING = false
        val service = Robolectric.buildService(AccuRadioService::class.java).create().get()
        try {
            LocalBroadcastManager.getInstance(app).sendBroadcast(Intent("com.telrator.accuradio.playercommand.STOP_PLAYBACK"))
            LocalBroadcastManager.getInstance(app).sendBroadcast(Intent("com.telrator.accuradio.playercommand.RESUME_PLAYBACK"))
            ShadowLooper.idleMainLooper()
            service.onStartCommand(Intent().putExtra("oid", "101"), 0, 1)
            val first: Timer = service.autoUpdate
            service.onStartCommand(Intent().putExtra("oid", "102"), 0, 2)
            // Timer.schedule throws IllegalStateException once the timer is cancelled, so this
            // shows the second start cancelled the first timer instead of leaving it running.
            assertThrows(IllegalStateException::class.java) { first.schedule(object : TimerTask() { override fun run() {} }, 60_000) }
        } finally {
            // Runs the service's own teardown whatever the outcome.
            service.onDestroy()
        }
    }

    @Test
    fun signInShowsAnErrorForAReplyThatIsNotJson() {
        AppHost.start()
        prefs.edit().putBoolean("alert", true).commit()
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        // An empty reply must show the inline error text; the HTML page given to FBLoginPost below
        // must show a dialog.
        login.LoginPost().onPostExecute("")
        assertEquals(View.VISIBLE, login.findViewById<View>(R.id.errorText).visibility)
        login.FBLoginPost().onPostExecute("<html>Server Error</html>")
        assertTrue(ShadowDialog.getLatestDialog()?.isShowing == true)
    }

    @Test
    fun registeringShowsTheGeneralErrorForAnotherReason() {
        AppHost.start()
        val register = Robolectric.buildActivity(RegisterActivity::class.java).setup().get()
        // 'password' is the reason given, and the screen must answer with the general message, not
        // a specific one.
        register.RegisterPost().onPostExecute("{'status': 'error', 'reason': 'password'}")
        assertEquals("Information incorrect. Please try again.", register.findViewById<TextView>(R.id.errorText).text.toString())
    }
}
