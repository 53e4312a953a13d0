/*
 * Stateless helpers used across the app: email normalization and matching, storing the user id and
 * email in the default shared preferences, detecting a running service, and a rounding integer
 * division.
 */
package com.telrator.accuradio.utils

import android.app.Activity
import android.app.ActivityManager
import android.content.Context
import androidx.preference.PreferenceManager

class Utils {

    companion object {

        /**
         * matches() requires the whole string to fit, so text around an address fails, and the
         * final label must be 2 to 64 letters.
         */
        private val emailPattern =
            Regex("[A-Z0-9a-z._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,64}")

        fun checkEmail(email: String): Boolean {
            return email.isNotEmpty() && emailPattern.matches(email)
        }

        fun convertToValidEmail(email: String): String {
            return email.replace("\\s+".toRegex(), "")
        }

        fun setUsername(applicationContext: Context, username: String?, useremail: String?) {
            val preferences = PreferenceManager.getDefaultSharedPreferences(applicationContext)
            val editor = preferences.edit()
            editor.putString("user_id", username)
            editor.putString("user_email", useremail)
            // apply() writes in the background; passing null for either value removes that key
            // instead of storing it.
            editor.apply()
        }

        fun isServiceRunning(activity: Activity, serviceClass: Class<*>): Boolean {
            val manager = activity.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            for (service in manager.getRunningServices(Integer.MAX_VALUE)) {
                if (serviceClass.name == service.service.className) {
                    return true
                }
            }
            return false
        }


        fun accurateDivide(dividend: Long, divisor: Long): Int {
            val floor = dividend / divisor
            // The half-up threshold is a fixed 500, which means half only when the divisor is
            // 1000: 2500/1000 gives 3 and 2499/1000 gives 2. A negative remainder never reaches
            // it, and a zero divisor throws ArithmeticException.
            val rounded = if (dividend % divisor >= 500) floor + 1 else floor
            return rounded.toInt()
        }


    }

}
