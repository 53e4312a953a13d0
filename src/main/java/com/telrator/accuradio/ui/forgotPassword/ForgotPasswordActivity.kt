/*
 * Shows a forgot-password form and reflects the view model's LiveData on screen, unless a stored
 * user id sends the user straight to NavigatorActivity. onCreate picks that path and wires the
 * submit button. onResume attaches observers for the spinner, the server reply and connectivity.
 * The view model is built lazily, on first access.
 */
package com.telrator.accuradio.ui.forgotPassword

import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.preference.PreferenceManager
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelProviders
import com.telrator.accuradio.R
import com.telrator.accuradio.framework.client.AccuRadioRetrofit
import com.telrator.accuradio.model.GeneralResponse
import com.telrator.accuradio.repository.AccuRadioRepositoryImpl
import com.telrator.accuradio.ui.NavigatorActivity
import com.telrator.accuradio.ui.common.BaseActivity

class ForgotPasswordActivity : BaseActivity() {

    var USERID: String? = null
    /**
     * The factory runs only when the provider holds no ForgotPasswordViewModel for this activity
     * yet; after that the same instance is returned, including after a configuration change.
     */
    private val viewModel by lazy {
        val factory = object : ViewModelProvider.Factory {
            override fun <T : ViewModel> create(modelClass: Class<T>): T {
                val sharedPref = androidx.preference.PreferenceManager.getDefaultSharedPreferences(this@ForgotPasswordActivity)
                return ForgotPasswordViewModel(AccuRadioRepositoryImpl(AccuRadioRetrofit.getUrlEncodedRetrofitInstance(sharedPref))) as T
            }
        }
        ViewModelProviders.of(this, factory).get(ForgotPasswordViewModel::class.java)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        //check for userID in pref
        var sharedPref: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(this)
        // A non-null "user_id" takes the NavigatorActivity path, and no layout is inflated in that
        // case.
        var storedUserId = sharedPref.getString("user_id", null)

        if (storedUserId != null) {
            val intent = Intent(applicationContext, NavigatorActivity::class.java)
            startActivityForResult(intent, 0)
        } else {
            setContentView(R.layout.activity_forgotpassword)
            supportActionBar?.hide()
            var userEmailText = findViewById<EditText>(R.id.userName)
            findViewById<Button>(R.id.submitButton).setOnClickListener{
                // The text is read at click time, not when the listener is set, so whatever is
                // typed at that moment is sent.
                viewModel.changePasswordEmail(userEmailText.text.toString())
            }
        }
    }

    override fun onResume() {
        super.onResume()
        viewModel.showSpinner.observe(this, Observer {
            // The ?. calls skip any view that is absent, as when onCreate took the stored-user
            // path.
            findViewById<ProgressBar>(R.id.loginLoading)?.visibility = if (it == true) View.VISIBLE else View.GONE
            findViewById<LinearLayout>(R.id.emailWrapper)?.visibility = if (it == true) View.GONE else View.VISIBLE
            findViewById<Button>(R.id.submitButton)?.visibility = if (it == true) View.GONE else View.VISIBLE
            // The info text is only hidden here and is never shown again when the spinner goes
            // away.
            if (it == true) findViewById<TextView>(R.id.forgotPasswordInfoText)?.visibility = View.GONE

        })

        viewModel.responseData.observe(this, Observer {
            if (it != null) {
                findViewById<TextView>(R.id.responseText).visibility = View.VISIBLE
                findViewById<TextView>(R.id.responseText).text = it.message
                // A status of exactly "success" gives white text; any other status, including
                // null, gives R.color.yellow.
                findViewById<TextView>(R.id.responseText).setTextColor(resources.getColor(
                    if (it.status == "success") android.R.color.white else R.color.yellow
                ))

            }
        })

        viewModel.isOnline.observe(this, Observer {
            // Only false shows the failure text; true or null leave responseText as it is.
            if (it == false) {
                findViewById<TextView>(R.id.responseText).apply {
                    visibility = View.VISIBLE
                    text = getString(R.string.connection_failure)
                }
            }
        })
    }
}
