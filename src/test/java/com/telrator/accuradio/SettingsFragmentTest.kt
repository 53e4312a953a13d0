/*
 * Signs a user in by writing user_id and user_email into the default preferences. It then opens
 * NavigatorActivity on the page with the settings list and taps that list's last row to sign out.
 * The test expects the stored user to be removed, MusicService stopped, LoginActivity started and
 * the navigator finishing.
 */
package com.telrator.accuradio

import android.content.Intent
import android.widget.ListView
import android.widget.TextView
import androidx.preference.PreferenceManager
import androidx.viewpager.widget.ViewPager
import com.telrator.accuradio.service.MusicService
import com.telrator.accuradio.ui.NavigatorActivity
import com.telrator.accuradio.ui.login.LoginActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class SettingsFragmentTest {

    @Test
    fun signingOutClearsTheUserStopsThePlayerAndReturnsToLogin() {
        AppHost.start()
        val app = RuntimeEnvironment.getApplication()
        val prefs = PreferenceManager.getDefaultSharedPreferences(app)
        prefs.edit().putString("user_id", "listener").putString("user_email", "listener@example.org").commit()
        val navigator = Robolectric.buildActivity(NavigatorActivity::class.java).setup().get()
        // The page at index 4 holds user_email_text and the settings list; idling the looper lets
        // the pager build it before its views are looked up.
        navigator.findViewById<ViewPager>(R.id.pager).currentItem = 4
        ShadowLooper.idleMainLooper()
        assertEquals("listener@example.org", navigator.findViewById<TextView>(R.id.user_email_text).text.toString())
        // Started so there is a running service for sign-out to stop; that stop is what
        // nextStoppedService records.
        app.startService(Intent(app, MusicService::class.java))
        val rows = navigator.findViewById<ListView>(android.R.id.list)
        // Sign-out is the last row, so its index is count minus one, e.g. 4 for five rows.
        val signOut = rows.adapter.count - 1
        // performItemClick calls the list's item-click listener directly, with a freshly made row
        // view.
        rows.performItemClick(rows.adapter.getView(signOut, null, rows), signOut, signOut.toLong())
        assertNull(prefs.getString("user_id", null))
        assertEquals(MusicService::class.java.name, shadowOf(app).nextStoppedService.component?.className)
        assertEquals(LoginActivity::class.java.name, shadowOf(navigator).nextStartedActivity.component?.className)
        assertTrue(navigator.isFinishing)
    }
}
