/*
 * Shared base for fragments that mirrors BaseActivity: view models from a supplied instance,
 * bottom toasts, and player launch with analytics through BaseHelper. The helpers use
 * requireContext, which throws IllegalStateException when the fragment is not attached. Unlike the
 * activity, onStart and onStop only call super and report nothing to the state monitor.
 */
package com.telrator.accuradio.ui.common

import android.view.Gravity
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelProviders
import com.google.android.gms.analytics.Tracker

abstract class BaseFragment : Fragment() {
    /**
     * Passing this scopes the model to the fragment, so two fragments in one activity get separate
     * instances.
     */
    @Suppress("NOTHING_TO_INLINE")
    inline fun <reified V : ViewModel> Fragment.obtainViewModel(noinline instance: () -> V): V {
        return (ViewModelProviders.of(this , object : ViewModelProvider.Factory {
            override fun <T : ViewModel> create(modelClass: Class<T>): T {
                return instance() as T
            }
        }))[V::class.java]
    }

    /**
     * There is no first_artist parameter here, so BaseHelper's default of null is what gets sent.
     */
    fun openPlayer(id: String?, brandGroup : ParamEnum, brandParam : String, name : String?, original_id: String?,
                   ando_id : Int?, disable_bans : Boolean? = false, changeChannel : Boolean = true) {
        BaseHelper(requireContext(), requireContext().applicationContext).openPlayer(id, brandGroup, brandParam, name, original_id, ando_id, disable_bans, changeChannel)
    }

    fun showAlert(message : String) {
        val toast = Toast.makeText(
            requireContext(),
            message,
            Toast.LENGTH_LONG
        )
        toast.setGravity(
            Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL,
            0,
            200
        )
        toast.show()

    }

    fun sendTrackerPlayerLaunch(mTracker: Tracker?, name: String?) {
        if (mTracker == null)
            return
        BaseHelper(requireContext(), requireContext().applicationContext).sendTrackerPlayerLaunch(mTracker, name)
    }

    override fun onStart() {
        super.onStart()
    }

    override fun onStop() {
        super.onStop()
    }



}
