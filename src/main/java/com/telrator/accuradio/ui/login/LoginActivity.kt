/*
 * Login screen that either forwards an already signed-in user straight to NavigatorActivity or
 * shows an email/password form plus a Facebook login button. Form input and Facebook results go to
 * LoginViewModel, and the screen reacts to its LiveData (response, error, spinner, connectivity)
 * only between onResume and onPause. A spinner hides the form, an error restores it with a
 * message, and a success stores the username and leaves for the navigator. Each visit also records
 * whether the device locale is a GDPR country and clears saved song status.
 */
package com.telrator.accuradio.ui.login

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.EditText
import androidx.core.content.edit
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelProviders
import androidx.preference.PreferenceManager
import com.facebook.CallbackManager
import com.facebook.login.LoginManager
import com.google.android.gms.analytics.HitBuilders
import com.telrator.accuradio.AccuRadioApplication
import com.telrator.accuradio.R
import com.telrator.accuradio.communication.SongStatusHelper
import com.telrator.accuradio.deeplink.DeepLinkRouter
import com.telrator.accuradio.enum_.RequestError
import com.telrator.accuradio.framework.client.AccuRadioRetrofit
import com.telrator.accuradio.model.LoginResponse
import com.telrator.accuradio.repository.AccuRadioRepository
import com.telrator.accuradio.repository.AccuRadioRepositoryImpl
import com.telrator.accuradio.ui.FacebookLogger
import com.telrator.accuradio.ui.NavigatorActivity
import com.telrator.accuradio.ui.common.BaseActivity
import com.telrator.accuradio.ui.forgotPassword.ForgotPasswordActivity
import com.telrator.accuradio.ui.registration.RegisterActivity
import com.telrator.accuradio.utils.Utils
import kotlinx.android.synthetic.main.activity_login.*

class LoginActivity : BaseActivity() {
    // Read from default shared preferences in onCreate; a non-null USERID is what makes the screen
    // skip the form entirely.
    var USERID: String? = null
    var USEREMAIL: String? = null

    private lateinit var facebookLogger: FacebookLogger
    private lateinit var callbackManager: CallbackManager
    private val EMAIL = "email"

    // Created lazily on first use, in onCreate's Facebook registration or in onResume;
    // ViewModelProviders reuses a stored instance, so the factory only runs when none exists yet
    // for this activity.
    private val viewModel: LoginViewModel by lazy {
        ViewModelProviders.of(
            this,
            object : ViewModelProvider.Factory {
                override fun <T : ViewModel> create(modelClass: Class<T>): T {

                    val sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this@LoginActivity)

                    val accuRadioRetrofit =
                        AccuRadioRetrofit.getUrlEncodedRetrofitInstance(sharedPrefs)

                    val repository: AccuRadioRepository = AccuRadioRepositoryImpl(
                        accuRadioRetrofit
                    )

                    // The cast is unchecked, but this factory is only asked for LoginViewModel by
                    // the get call below.
                    @Suppress("UNCHECKED_CAST")
                    return LoginViewModel(
                        repository
                    ) as T
                }
            }
        ).get(LoginViewModel::class.java)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        facebookLogger = FacebookLogger(this)

        myTracker = (application as AccuRadioApplication).defaultTracker

        val sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this)
        USERID = sharedPrefs.getString("user_id", null)
        USEREMAIL = sharedPrefs.getString("user_email", null)

        // The locale's two-letter country is matched against a resource array, and the boolean is
        // rewritten to preferences on every creation, so it follows locale changes.
        val currentLocale = baseContext.resources.configuration.locale
        val countryCode: String = currentLocale.country
        val gdprCoutries =
            resources.getStringArray(R.array.gdpr_countries_code)

        val isGDPRCountry = countryCode in gdprCoutries

        sharedPrefs.edit {
            putBoolean("isGDPRCountry", isGDPRCountry)
        }

        // Song state is wiped whenever this screen is created, on both the logged-in and
        // login-form paths.
        SongStatusHelper(applicationContext).also {
            it.clear()
            it.clearPrevSong()
            it.clearChannelInformation()
        }

        // A stored user id counts as logged in: the navigator is started and this activity
        // finishes, so the layout is never inflated and callbackManager is never created on this
        // path.
        if (USERID != null) {
            val navIntent = Intent(applicationContext, NavigatorActivity::class.java)
            startActivityForResult(navIntent, 0)
            finish()
            overridePendingTransition(R.animator.fadeout, R.animator.fadein)
        } else {
            // Must exist before registerCallback below and before any result reaches
            // onActivityResult, which forwards to it.
            callbackManager = CallbackManager.Factory.create()
            setContentView(R.layout.activity_login)

            (supportActionBar)?.hide()

            // Facebook login outcomes are delivered to the callback supplied by the view model,
            // which then publishes through the same LiveData as email login.
            LoginManager.getInstance().registerCallback(
                callbackManager,
                viewModel.facebookLogin()
            )

            // Requests the public_profile and email read permissions; the result comes back
            // through onActivityResult.
            facebookLogin.setOnClickListener {
                facebookLogger.facebookLoginLog()

                LoginManager.getInstance().logInWithReadPermissions(
                    this,
                    listOf("public_profile", EMAIL)
                )
            }


            forgotPassword.setOnClickListener(forgotPassword())

            switchToRegisterButton.setOnClickListener {
                val navIntent = Intent(applicationContext, RegisterActivity::class.java)
                startActivity(navIntent)
                overridePendingTransition(R.animator.fadeout, R.animator.fadein)
            }

            loginButton.setOnClickListener(
                loginButtonClickListener(
                    userEmail,
                    userPassword
                )
            )
        }

        // Runs on both branches, including the one that has already called finish.
        facebookLogger.loginLog()
    }

    // Returns a lambda rather than handling the click inline; it sends the tracker event first,
    // then opens the reset screen.
    private fun forgotPassword(): (View) -> Unit {
        return {
            myTracker?.send(
                HitBuilders.EventBuilder()
                    .setCategory("User")
                    .setAction("Forgot password")
                    .build()
            )

            val navIntent = Intent(applicationContext, ForgotPasswordActivity::class.java)
            startActivity(navIntent)
            overridePendingTransition(R.animator.fadeout, R.animator.fadein)
        }
    }

    // Observers are attached here and removed in onPause, so the UI reacts only while visible;
    // LiveData hands its current value to a newly added observer, so the latest response or error
    // is delivered again on each resume.
    override fun onResume() {
        super.onResume()

        viewModel.loginResponse.observe(this, { loginResponse: LoginResponse? ->
            if (loginResponse != null) {
                loginSuccess(loginResponse)
            }
        })

        viewModel.requestError.observe(this, { error: RequestError? ->
            if (error != null) {
                loginError(error)
            }
        })

        // True hides the form via loginStartedVisiableChanges; false only hides the spinner, and
        // the form comes back through loginError.
        viewModel.showSpinner.observe(this, { showSpinner: Boolean? ->
            if (showSpinner != null) {
                loginLoading.visibility = if (showSpinner) {
                    View.VISIBLE
                } else {
                    View.GONE
                }

                if (showSpinner) {
                    loginStartedVisiableChanges()
                }
            }
        })

        // Only an explicit false is treated as offline; a null value is ignored.
        viewModel.isOnline.observe(this, { isOnline: Boolean? ->
            if (isOnline == false) {
                loginError(RequestError.ConnectionError)
            }
        })
    }

    override fun onPause() {
        super.onPause()

        viewModel.loginResponse.removeObservers(this)
        viewModel.requestError.removeObservers(this)
        viewModel.showSpinner.removeObservers(this)
        viewModel.isOnline.removeObservers(this)
    }

    // The email is checked locally before any request; a bad email uses loginMessage rather than
    // loginError, so no tracker event is sent. The password is passed on unchecked.
    private fun loginButtonClickListener(
        userEmailText: EditText, userPasswordText: EditText
    ): View.OnClickListener {

        return View.OnClickListener {
            val emailTextContent = userEmailText.text.toString()
            if (!Utils.checkEmail(emailTextContent)) {
                loginMessage(RequestError.IncorrectEmail)
                return@OnClickListener
            }

            promoText.visibility = View.VISIBLE
            errorText.visibility = View.GONE

            viewModel.login(
                emailTextContent,
                userPasswordText.text.toString()
            )
        }
    }

    // Sends a Started event and hides the form each time the spinner turns on; loginError is what
    // makes these views visible again, except promoText.
    private fun loginStartedVisiableChanges() {
        myTracker?.send(
            HitBuilders.EventBuilder()
                .setCategory("User")
                .setAction("Login")
                .setLabel("Started")
                .build()
        )

        with(loginButton) {
            visibility = View.GONE
        }

        with(forgotPassword) {
            visibility = View.GONE
        }

        with(passwordWrapper) {
            visibility = View.GONE
        }

        with(loginOtherOptions) {
            visibility = View.GONE
        }

        with(promoText) {
            visibility = View.GONE
        }
    }

    // Forwards results to the Facebook callback manager so the callback registered in onCreate
    // receives the login outcome.
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        callbackManager.onActivityResult(requestCode, resultCode, data)
        super.onActivityResult(requestCode, resultCode, data)
    }

    // Saves the username and email, then brings an existing NavigatorActivity forward and clears
    // the activities above it, rather than stacking a new one.
    private fun loginSuccess(data: LoginResponse) {
        Utils.setUsername(
            applicationContext, data.username, data.email
        )

        val navIntent = Intent(applicationContext, NavigatorActivity::class.java)

        navIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
        navIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        // A deep link's router that started this screen follows its link once this one finishes.
        if (callingActivity?.className != DeepLinkRouter::class.java.name) startActivity(navIntent)

        finish()
        overridePendingTransition(R.animator.fadeout, R.animator.fadein)

        facebookLogger.loginCompletedLog()

        myTracker?.send(
            HitBuilders.EventBuilder()
                .setCategory("User")
                .setAction("Login")
                .setLabel("Success")
                .build()
        )
    }

    // Because when is used as an expression here, it must cover every RequestError case, so adding
    // a case requires a string mapping here too.
    private fun loginMessage(flag: RequestError) {
        promoText.visibility = View.GONE
        errorText.visibility = View.VISIBLE

        val message: Int = when (flag) {
            RequestError.IncorrectEmail -> R.string.incorrect_email
            RequestError.FacebookError -> R.string.facebook_login_failed
            RequestError.ConnectionError -> R.string.error_connection
            RequestError.PasswordIncorrect -> R.string.email_password_incorrect
        }

        errorText.text = getString(message)
    }

    // Shows the message, then restores the form views hidden while loading. promoText stays hidden
    // because loginMessage hid it.
    private fun loginError(flag: RequestError) {
        loginMessage(flag)
        loginButton.visibility = View.VISIBLE
        forgotPassword.visibility = View.VISIBLE
        passwordWrapper.visibility = View.VISIBLE
        loginOtherOptions.visibility = View.VISIBLE

        trackerChanges(flag)
    }

    // Maps an error to a tracker event: FacebookError gives "Facebook login" / "Aborted or
    // failed", ConnectionError gives "Login" / "Failed system-level", and IncorrectEmail or
    // PasswordIncorrect gives "Login" / "Failed", all under category "User".
    private fun trackerChanges(flag: RequestError) {
        var eventCategory = "User"
        var eventAction = "Login"
        var eventLabel = ""

        when (flag) {
            RequestError.FacebookError -> {
                eventCategory = "User"
                eventAction = "Facebook login"
                eventLabel = "Aborted or failed"
            }
            RequestError.ConnectionError -> eventLabel = "Failed system-level"

            RequestError.IncorrectEmail, RequestError.PasswordIncorrect -> eventLabel = "Failed"

            else -> eventAction = ""
        }

        myTracker?.send(
            HitBuilders.EventBuilder()
                .setCategory(eventCategory)
                .setAction(eventAction)
                .setLabel(eventLabel)
                .build()
        )
    }
}
