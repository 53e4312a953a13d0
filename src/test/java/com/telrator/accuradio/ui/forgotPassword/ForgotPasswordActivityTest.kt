/*
 * Opens ForgotPasswordActivity from the login screen's link and checks how the server's reply to
 * an email is shown. It also checks that a user already stored is forwarded to the navigator.
 * AppHost is started before each test.
 */
package com.telrator.accuradio.ui.forgotPassword

import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.preference.PreferenceManager
import com.telrator.accuradio.AppHost
import com.telrator.accuradio.R
import com.telrator.accuradio.ui.NavigatorActivity
import com.telrator.accuradio.ui.login.LoginActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ForgotPasswordActivityTest {

    @Before
    fun start() {
        AppHost.start()
    }

    @Test
    fun theServersAnswerIsShownInItsColour() {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        login.findViewById<View>(R.id.forgotPassword).performClick()
        // The screen is built from the intent the link started, since Robolectric does not launch
        // it by itself.
        val screen = Robolectric.buildActivity(ForgotPasswordActivity::class.java, shadowOf(login).nextStartedActivity).setup().get()
        val answer = screen.findViewById<TextView>(R.id.responseText)
        fun send(email: String): Int {
            // Clearing the reply first lets waitFor tell the new answer from the previous one; the
            // helper returns the reply's text colour.
            answer.text = ""
            screen.findViewById<EditText>(R.id.userName).setText(email)
            screen.findViewById<View>(R.id.submitButton).performClick()
            assertTrue(AppHost.waitFor { answer.text.isNotEmpty() })
            return answer.currentTextColor
        }
        // A known address gets its reply in white, an unknown one in some other colour, and the
        // reply stays visible.
        val white = screen.getColor(android.R.color.white)
        assertEquals(white, send("listener@example.org"))
        assertNotEquals(white, send("nobody@example.org"))
        assertEquals(View.VISIBLE, answer.visibility)
    }

    @Test
    fun aStoredUserIsForwardedToTheNavigator() {
        // A stored user_id alone makes the screen start NavigatorActivity as soon as it is
        // created.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
            .putString("user_id", "listener").commit()
        val screen = Robolectric.buildActivity(ForgotPasswordActivity::class.java).setup().get()
        assertEquals(NavigatorActivity::class.java.name, shadowOf(screen).nextStartedActivity.component?.className)
    }
}
