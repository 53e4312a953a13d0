package com.telrator.accuradio

import android.content.pm.PackageManager
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper
import radioservice.RadioServer
import java.nio.file.Paths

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

    fun start() {
        server
        val app = RuntimeEnvironment.getApplication()
        app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PROVIDERS).providers?.forEach {
            app.contentResolver.acquireContentProviderClient(it.authority)?.close()
        }
    }

    /** Runs the main looper, as the device would, until [done] holds or 10 s have passed. */
    fun waitFor(done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + 10_000
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper()
            if (done()) return true
            Thread.sleep(20)
        }
        return false
    }
}
