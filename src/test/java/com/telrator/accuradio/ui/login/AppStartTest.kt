/*
 * Checks what the launcher LoginActivity does at start, after AppHost is started. With no stored
 * user it shows the login form. With user_id and user_email stored it finishes and hands over to
 * NavigatorActivity, whose tab strip and pager each hold five pages.
 */
package com.telrator.accuradio.ui.login

import android.view.View
import androidx.preference.PreferenceManager
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.telrator.accuradio.AppHost
import com.telrator.accuradio.R
import com.telrator.accuradio.ui.NavigatorActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class AppStartTest {

    @Before
    fun startService() {
        AppHost.start()
    }

    @Test
    fun launcherShowsTheLoginFormWithNoStoredUser() {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        assertEquals(View.VISIBLE, login.findViewById<View>(R.id.loginButton).visibility)
        assertEquals(View.VISIBLE, login.findViewById<View>(R.id.userEmail).visibility)
    }

    @Test
    fun launcherForwardsAStoredUserToTheNavigatorWithFiveTabs() {
        // user_id and user_email together are stored before the launcher is created, so it finds a
        // user on its first read.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
            .putString("user_id", "listener").putString("user_email", "listener@example.org").commit()
        // Android takes an activity that finishes in onCreate no further.
        val login = Robolectric.buildActivity(LoginActivity::class.java).create().get()
        assertTrue(login.isFinishing)
        val next = shadowOf(login).nextStartedActivity
        assertEquals(NavigatorActivity::class.java.name, next.component?.className)
        // The navigator is built from the intent LoginActivity started; idling lets the tabs and
        // pager adapter fill in before they are counted.
        val navigator = Robolectric.buildActivity(NavigatorActivity::class.java, next).setup().get()
        ShadowLooper.idleMainLooper()
        assertEquals(5, navigator.findViewById<TabLayout>(R.id.sliding_tabs).tabCount)
        assertEquals(5, navigator.findViewById<ViewPager>(R.id.pager).adapter?.count)
    }
}
