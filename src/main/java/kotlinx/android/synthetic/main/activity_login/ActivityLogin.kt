package kotlinx.android.synthetic.main.activity_login

import android.app.Activity
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.telrator.accuradio.R

/**
 * The views of activity_login that LoginActivity uses, as the Kotlin Android Extensions plug-in
 * (which no longer runs with this Kotlin) would give them.
 */
val Activity.facebookLogin: View get() = findViewById(R.id.facebookLogin)
val Activity.forgotPassword: View get() = findViewById(R.id.forgotPassword)
val Activity.switchToRegisterButton: View get() = findViewById(R.id.switchToRegisterButton)
val Activity.loginButton: View get() = findViewById(R.id.loginButton)
val Activity.userEmail: EditText get() = findViewById(R.id.userEmail)
val Activity.userPassword: EditText get() = findViewById(R.id.userPassword)
val Activity.loginLoading: View get() = findViewById(R.id.loginLoading)
val Activity.promoText: View get() = findViewById(R.id.promoText)
val Activity.errorText: TextView get() = findViewById(R.id.errorText)
val Activity.passwordWrapper: View get() = findViewById(R.id.passwordWrapper)
val Activity.loginOtherOptions: View get() = findViewById(R.id.loginOtherOptions)
