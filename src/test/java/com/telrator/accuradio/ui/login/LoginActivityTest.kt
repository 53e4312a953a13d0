/*
 * Drives LoginActivity's form and its Facebook sign-in against the server AppHost runs. Each test
 * checks which error is shown, whether the user is stored and whether NavigatorActivity starts. A
 * fresh activity is opened after AppHost.start for every test. The radio.server system property
 * decides where requests go; one test redirects it to an unreachable host, so pointBack restores
 * it after each test. Facebook paths reach LoginViewModel through ViewModelProvider on the
 * activity, and LoginManager is logged out afterwards so no token stays for later tests.
 */
package com.telrator.accuradio.ui.login

import android.app.Activity
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import androidx.preference.PreferenceManager
import com.facebook.AccessToken
import com.facebook.FacebookSdk
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult
import com.telrator.accuradio.AppHost
import com.telrator.accuradio.R
import com.telrator.accuradio.ui.NavigatorActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LoginActivityTest {
    private val prefs get() = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
    private lateinit var login: LoginActivity

    @Before
    fun open() {
        AppHost.start()
        login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
    }

    @After
    fun pointBack() {
        // Runs after failing tests too, so the next test's requests reach AppHost.server again.
        System.setProperty("radio.server", AppHost.server.url())
    }

    /**
     * Null while the error view is hidden, so a comparison only passes once the message is
     * actually shown.
     */
    private fun shownError(): String? = login.findViewById<TextView>(R.id.errorText)
        .takeIf { it.visibility == View.VISIBLE }?.text?.toString()

    private fun opensNavigator(activity: Activity) {
        // Sign-in completes asynchronously, so it waits for the activity to finish before reading
        // the started intent.
        assertTrue(AppHost.waitFor { activity.isFinishing })
        assertEquals(NavigatorActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
    }

    @Test
    fun theRightPairStoresTheUserAndOpensTheNavigator() {
        // getBoolean defaults to true here, so false means start-up had already stored
        // isGDPRCountry as false.
        assertFalse(prefs.getBoolean("isGDPRCountry", true))
        signIn(login, "listener@example.org", "secret")
        opensNavigator(login)
        assertEquals("listener", prefs.getString("user_id", null))
        assertEquals("listener@example.org", prefs.getString("user_email", null))
    }

    @Test
    fun aWrongPasswordShowsItsMessageWithTheFormBack() {
        // A wrong password shows email_password_incorrect, brings the login button back and stores
        // no user_id.
        signIn(login, "listener@example.org", "wrong")
        assertTrue(AppHost.waitFor { shownError() == login.getString(R.string.email_password_incorrect) })
        assertEquals(View.VISIBLE, login.findViewById<View>(R.id.loginButton).visibility)
        assertNull(prefs.getString("user_id", null))
    }

    @Test
    fun aMalformedEmailIsRefusedBeforeAnyRequest() {
        // Without an @ the message is asserted at once, with no waiting, as no request is made.
        signIn(login, "listener.example.org", "secret")
        assertEquals(login.getString(R.string.incorrect_email), shownError())
        assertEquals(View.VISIBLE, login.findViewById<View>(R.id.loginButton).visibility)
    }

    @Test
    fun anUnreachableServerShowsTheConnectionMessage() {
        // The .invalid domain never resolves, so the request fails and error_connection is shown.
        System.setProperty("radio.server", "http://unreachable.invalid")
        signIn(login, "listener@example.org", "secret")
        assertTrue(AppHost.waitFor { shownError() == login.getString(R.string.error_connection) })
    }

    @Test
    fun aCancelledFacebookSignInShowsTheFacebookMessage() {
        login.findViewById<View>(R.id.facebookLogin).performClick()
        // The Facebook button starts an activity for result; answering it with RESULT_CANCELED
        // shows facebook_login_failed.
        val facebook = shadowOf(login).nextStartedActivityForResult
        shadowOf(login).receiveResult(facebook.intent, Activity.RESULT_CANCELED, null)
        assertEquals(login.getString(R.string.facebook_login_failed), shownError())
    }

    @Test
    fun aFailedFacebookProfileRequestShowsTheFacebookMessage() {
        // An unreachable Facebook domain makes the profile request fail after a successful login;
        // the finally block restores facebook.com and logs out for the other tests.
        FacebookSdk.setFacebookDomain("unreachable.invalid")
        try {
            AccessToken.setCurrentAccessToken(AccessToken("token", FacebookSdk.getApplicationId(), "fb-1001", null, null, null, null, null, null, null))
            // onSuccess is called directly with a LoginResult built from the current token.
            ViewModelProvider(login).get(LoginViewModel::class.java).facebookLogin()
                .onSuccess(LoginResult(AccessToken.getCurrentAccessToken()!!, null, setOf(), setOf()))
            assertTrue(AppHost.waitFor { shownError() == login.getString(R.string.facebook_login_failed) })
            assertEquals(View.VISIBLE, login.findViewById<View>(R.id.loginButton).visibility)
        } finally {
            FacebookSdk.setFacebookDomain("facebook.com")
            LoginManager.getInstance().logOut()
        }
    }

    @Test
    fun aFacebookProfileSignsInThroughTheRadioService() {
        // What the Graph callback hands on once Facebook has given the profile.
        ViewModelProvider(login).get(LoginViewModel::class.java).facebookLogin("fb-1001", "fan@example.org")
        // The Facebook id and email sign in to the radio service, open the navigator and store the
        // email as user_email.
        opensNavigator(login)
        assertEquals("fan@example.org", prefs.getString("user_email", null))
        LoginManager.getInstance().logOut()
    }

    companion object {
        /** Fills the login form and sends it, as a listener does. */
        fun signIn(login: LoginActivity, email: String, password: String) {
            login.findViewById<EditText>(R.id.userEmail).setText(email)
            login.findViewById<EditText>(R.id.userPassword).setText(password)
            login.findViewById<View>(R.id.loginButton).performClick()
        }
    }
}
