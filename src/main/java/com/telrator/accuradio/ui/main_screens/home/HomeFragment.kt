/*
 * Shows the home channel list grouped into sections and opens the player when a channel is tapped.
 * Each onResume builds a new adapter, observes the view model's LiveData and requests the channels
 * with the stored user id. Each onPause removes those observers and clears the one-shot responses.
 * A tap requests either the original id of a user channel or a channel pointer, and whichever
 * response arrives opens the player and sends a tracker event.
 */
package com.telrator.accuradio.ui.main_screens.home

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelProviders
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.telrator.accuradio.AccuRadioApplication
import com.telrator.accuradio.R
import com.telrator.accuradio.adapter.HomeAdapter
import com.telrator.accuradio.framework.client.AccuRadioRetrofit
import com.telrator.accuradio.model.ChannelsItem
import com.telrator.accuradio.repository.AccuRadioRepository
import com.telrator.accuradio.repository.AccuRadioRepositoryImpl
import com.telrator.accuradio.ui.common.BaseFragment
import com.telrator.accuradio.ui.common.ParamEnum

class HomeFragment : BaseFragment(), SwipeRefreshLayout.OnRefreshListener {

    /**
     * Built on first access, which happens in onResume, so context is attached by then. The
     * factory runs only when no HomeViewModel is already stored for this fragment, so a retained
     * instance keeps its earlier repository.
     */
    private val viewModel by lazy {
        ViewModelProviders.of(this, object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T {
                val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
                val retrofitInstance = AccuRadioRetrofit.getRetrofitInstance(sharedPreferences)
                val repository: AccuRadioRepository = AccuRadioRepositoryImpl(retrofitInstance)
                return HomeViewModel(repository) as T
            }
        }).get(HomeViewModel::class.java)
    }

    var USERID: String? = null
    var USEREMAIL: String? = null
    lateinit var adapter: HomeAdapter

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_general, container, false)
        val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity)
        // Null when the key is absent, and that null is still passed to getChannel and
        // getChannelPointer.
        USERID = sharedPreferences.getString("user_id", null)
        USEREMAIL = sharedPreferences.getString("user_email", null)

        return view
    }

    override fun onResume() {
        super.onResume()

        // Re-enabled here because onPause turns swipe-to-refresh off.
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout).isEnabled = true
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout)?.setOnRefreshListener(this)

        val recyclerView = requireView().findViewById<RecyclerView>(R.id.recycler_view)
        recyclerView.layoutManager = LinearLayoutManager(requireContext())
        // A fresh adapter on each resume stays empty until response delivers. The tap handler
        // stores disable_bans before starting a request, because the observers that open the
        // player read it from the view model later.
        adapter = HomeAdapter(arrayListOf()) {
            viewModel.disableBans = it.disable_bans
            if (it.is_user_channel == true) {
                viewModel.getOriginalId(it._id?.oid)
            } else {
                viewModel.getChannelPointer(it._id?.oid, it.name, USERID)
            }
        }
        recyclerView.adapter = adapter

        // Observers are added on every resume against the same viewLifecycleOwner, so onPause must
        // remove them or each resume would stack another copy.
        viewModel.showSpinner.observe(viewLifecycleOwner) {
            requireView().findViewById<ProgressBar>(R.id.progress_bar).visibility = if (it == true) View.VISIBLE else View.GONE
            requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout)?.isRefreshing = it
        }
        viewModel.isOnline.observe(viewLifecycleOwner) {
            if (it == false) {
                val message = getString(R.string.connection_failure)
                showAlert(message)
            }
        }
        viewModel.response.observe(viewLifecycleOwner) {
            val channels = arrayListOf<ChannelsItem>()
            // Each section contributes one header item (name only, isSection = true) followed by its
            // non-null channels. Two sections of three channels give eight items.
            it?.data?.sections?.forEach { section ->
                channels.add(ChannelsItem(name = section?.title, isSection = true))
                section?.channels?.forEach { channel ->
                    if (channel != null) {
                        channels.add(channel)
                    }
                }
            }
            adapter.addItems(channels)
        }
        // LiveData replays its current value to a new observer, so onPause resets this to null and
        // the early return skips that null; without the reset the player would reopen on every
        // resume.
        viewModel.pointerResponse.observe(viewLifecycleOwner) {
            it ?: return@observe
            openPlayer(
                id = it._id?.oid, brandGroup = ParamEnum.home, brandParam = it.name ?: "Home", name = it.name,
                original_id = it.original_id, ando_id = it.ando, disable_bans = viewModel.disableBans, changeChannel = true
            )
            // Adding tracker
            setTrackerValue(it.name)
        }
        viewModel.originalChannelResponse.observe(viewLifecycleOwner) {
            it ?: return@observe
            // Unlike the pointer path, the original id comes from the first entry of
            // added_channels and the ando id from andoid; an empty list gives a null original_id.
            openPlayer(
                id = it._id?.oid, brandGroup = ParamEnum.home, brandParam = it.name ?: "Home", name = it.name,
                original_id = it.added_channels?.firstOrNull()?.oid, ando_id = it.andoid,
                disable_bans = viewModel.disableBans, changeChannel = true
            )
            // Adding tracker

            setTrackerValue(it.name)
        }

        // Calls API
        viewModel.getChannel(USERID)
    }

    private fun setTrackerValue(itemName: String?) {
        // The cast throws ClassCastException if the activity's application is not an
        // AccuRadioApplication.
        val application = requireActivity().application as AccuRadioApplication
        val defaultTracker = application.defaultTracker
        sendTrackerPlayerLaunch(defaultTracker, itemName)
    }

    override fun onPause() {
        super.onPause()

        viewModel.pointerResponse.removeObservers(viewLifecycleOwner)
        viewModel.originalChannelResponse.removeObservers(viewLifecycleOwner)
        viewModel.showSpinner.removeObservers(viewLifecycleOwner)
        viewModel.isOnline.removeObservers(viewLifecycleOwner)
        viewModel.response.removeObservers(viewLifecycleOwner)

        viewModel.pointerResponse.value = null
        viewModel.originalChannelResponse.value = null
        // Resetting showSpinner keeps the progress bar and refresh indicator hidden when the next
        // resume observes it again.
        viewModel.showSpinner.value = false

        requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout).isEnabled = false
    }

    /**
     * Repeats the load from onResume; the showSpinner observer clears the refresh indicator once
     * the view model sets it false.
     */
    override fun onRefresh() {
        // Calls API
        viewModel.getChannel(USERID)
    }

    override fun onDestroyView() {
        super.onDestroyView()

        // Detaching the adapter drops the RecyclerView's reference to it before the view is
        // released.
        requireView().findViewById<RecyclerView>(R.id.recycler_view).adapter = null
    }
}
