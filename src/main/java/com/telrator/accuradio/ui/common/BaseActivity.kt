/*
 * Shared base for activities: it builds view models from an instance the caller supplies, and
 * offers helpers for opening links, reading screen height, showing toasts and emailing support.
 * Player launch and its analytics go to a new BaseHelper made from this activity and its
 * application context on each call. onStart and onStop report to the New Relic
 * ApplicationStateMonitor, so subclasses that override them must call super to keep those reports.
 */
package com.telrator.accuradio.ui.common

import android.content.Intent
import android.net.Uri
import android.util.DisplayMetrics
import android.view.Gravity
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelProviders
import com.google.android.gms.analytics.Tracker
import com.newrelic.agent.android.background.ApplicationStateMonitor
import com.telrator.accuradio.R

abstract class BaseActivity : AppCompatActivity() {
    var myTracker: Tracker? = null
    /**
     * Looks up V in this activity's ViewModel store, and the factory lambda runs only when no V is
     * stored yet. On a recreated activity the kept instance comes back and the new lambda is
     * ignored. The cast holds because the provider is asked for V::class.java.
     */
    @Suppress("NOTHING_TO_INLINE")
    inline fun <reified V : ViewModel> AppCompatActivity.obtainViewModel(noinline instance: () -> V): V {
        return ViewModelProviders.of(this, object : ViewModelProvider.Factory {
            override fun <T : ViewModel> create(modelClass: Class<T>): T {
                return instance() as T

            }
        })[V::class.java]
    }

    /**
     * Does the same lookup as obtainViewModel, with the factory held in a local first.
     */
    @Suppress("NOTHING_TO_INLINE")
    inline fun <reified V : ViewModel> AppCompatActivity.obtainViewModelSaveState(noinline instance: () -> V): V {
        val factory = object : ViewModelProvider.Factory {
            override fun <T : ViewModel> create(modelClass: Class<T>): T {
                return instance() as T
            }
        }
        return ViewModelProviders.of(this, factory)[V::class.java]
    }


    fun openLink(link: String) {
        val linkIntent = Intent(Intent.ACTION_VIEW, Uri.parse(link))
        startActivity(linkIntent)
    }

    fun getScreenHeight(): Int {

        val defaultDisplay = windowManager.defaultDisplay
        val metrics = DisplayMetrics()
        defaultDisplay.getMetrics(metrics)
        return metrics.heightPixels
    }

    /**
     * Every argument passes unchanged to BaseHelper.openPlayer, which resets SongStatusHelper
     * before starting the player.
     */
    fun openPlayer(
        id: String?,
        brandGroup: ParamEnum,
        brandParam: String,
        name: String?,
        original_id: String?,
        ando_id: Int?,
        disable_bans: Boolean? = false,
        changeChannel: Boolean = true,
        first_artist: String? = null
    ) {
        BaseHelper(this, applicationContext).openPlayer(id, brandGroup, brandParam, name, original_id, ando_id, disable_bans, changeChannel, first_artist )
    }

    fun sendTrackerPlayerLaunch(mTracker: Tracker?, name: String?) {
        // A null tracker skips both analytics events, because BaseHelper requires a non-null
        // Tracker.
        if (mTracker == null)
            return
        BaseHelper(this, applicationContext).sendTrackerPlayerLaunch(mTracker, name)
    }

    fun showAlert(message: String) {
        val toast =
            Toast.makeText(this, message, Toast.LENGTH_LONG)
        // Shows at bottom centre, 300 pixels up from the bottom edge; BaseFragment uses 200.
        toast.setGravity(
            Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL,
            0,
            300
        )
        toast.show()

    }

    fun sendEmailToSupport(subject: String, body: String) {
        val to = arrayOf(getString(R.string.accuradio_support))
        val email = Intent(Intent.ACTION_SEND)
        email.type = "text/plain"
        email.putExtra(Intent.EXTRA_EMAIL, to)
        email.putExtra(Intent.EXTRA_SUBJECT, subject)
        email.putExtra(Intent.EXTRA_TEXT, body)

        // only start if some app can handle the intent
        if (email.resolveActivity(packageManager) != null) {
            startActivity(email)
        }
    }

    /**
     * Reported after super; it pairs with activityStopped in onStop so each start is matched by a
     * stop.
     */
    open override fun onStart() {
        super.onStart()
        ApplicationStateMonitor.getInstance().activityStarted()
    }

    override fun onStop() {
        super.onStop()
        ApplicationStateMonitor.getInstance().activityStopped()
    }
}
