package com.telrator.accuradio

import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioManager
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.preference.PreferenceManager
import com.telrator.accuradio.framework.client.AccuRadioRetrofit
import com.telrator.accuradio.repository.AccuRadioRepositoryImpl
import com.telrator.accuradio.service.CacheDataSourceFactory
import com.telrator.accuradio.service.MusicService
import com.telrator.accuradio.ui.NavigatorActivity
import kotlinx.coroutines.runBlocking
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowLooper
import radioservice.RadioServer
import java.nio.file.Paths
import java.util.concurrent.TimeUnit

/**
 * The device's part, which Robolectric leaves out: the local radio service (stubs/server) on
 * loopback with the host setting pointing the app at it, and the manifest's content providers
 * created at the start as Android creates them.
 */
object AppHost {
    val server: RadioServer by lazy {
        RadioServer.start(0, Paths.get("stubs/server/catalogue.txt")).also {
            System.setProperty("radio.server", it.url())
        }
    }

    /** A fresh process: the local service up, no screen's static state left from another test. */
    fun start() {
        server
        // A new process has its own local broadcasts: an earlier test's service gets none of these.
        LocalBroadcastManager::class.java.getDeclaredField("mInstance").apply { isAccessible = true }.set(null, null)
        NavigatorActivity.homeFragment = null
        NavigatorActivity.browseFragment = null
        NavigatorActivity.historyFragment = null
        NavigatorActivity.favoritesFragment = null
        NavigatorActivity.settingsFragment = null
        CacheDataSourceFactory::class.java.getDeclaredField("simpleCache").apply { isAccessible = true }.set(null, null)
        val app = RuntimeEnvironment.getApplication()
        app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PROVIDERS).providers?.forEach {
            app.contentResolver.acquireContentProviderClient(it.authority)?.close()
        }
    }

    private var users = 0

    /** A new listener of the local service, stored as the signed-in user; gives the username. */
    fun signIn(): String {
        start()
        val prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
        val email = "listener${++users}.${System.nanoTime()}@example.org"
        val user = runBlocking {
            AccuRadioRepositoryImpl(AccuRadioRetrofit.getUrlEncodedRetrofitInstance(prefs)).facebookLogin("fb-$email", email)
        }.body()!!.username!!
        prefs.edit().putString("user_id", user).putString("user_email", email).commit()
        return user
    }

    /**
     * Runs the main looper and the clock, as the device would, until [done] holds or [ms] have
     * passed (the clock goes on with the real time, which the player's own thread waits on).
     */
    fun waitFor(ms: Long = 10_000, done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS)
            if (done()) return true
            Thread.sleep(20)
        }
        return false
    }

    /**
     * The player service as Android runs it for the player screen, on a device with its music
     * volume up: created for its binding, then handed each start the screen sends; its controller ends it.
     */
    fun musicService(): ServiceController<MusicService> {
        val app = RuntimeEnvironment.getApplication()
        app.getSystemService(AudioManager::class.java).setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0)
        val controller = Robolectric.buildService(MusicService::class.java).create()
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, MusicService::class.java), controller.get().onBind(Intent(app, MusicService::class.java)))
        return controller
    }

    fun deliverStarts(service: MusicService) {
        val app = RuntimeEnvironment.getApplication()
        var previous: Intent? = null
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: return
            // Robolectric lists a binding beside the start that precedes it; a binding starts nothing.
            if (intent.component?.className == MusicService::class.java.name && !intent.filterEquals(previous)) {
                service.onStartCommand(intent, 0, 1)
            }
            previous = intent
        }
    }
}
