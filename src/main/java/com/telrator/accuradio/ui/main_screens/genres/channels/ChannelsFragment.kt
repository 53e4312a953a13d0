/*
 * Shows the channel list for the brand passed in the fragment arguments and opens the player once
 * a chosen channel's pointer arrives. Each onResume reads the stored user id and brand, requests
 * the channels, builds a new adapter and registers observers on the view model's LiveData. Each
 * onPause removes those observers and clears the pointer, channel and spinner values, so that
 * LiveData cannot replay an old pointer and reopen the player on the next resume. Tapping a row
 * asks the view model for that channel's pointer. The pointer observer then calls openPlayer and
 * sends a tracker event.
 */
package com.telrator.accuradio.ui.main_screens.genres.channels

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelProviders
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.telrator.accuradio.AccuRadioApplication
import com.telrator.accuradio.R
import com.telrator.accuradio.adapter.GeneralChannelAdapter
import com.telrator.accuradio.framework.client.AccuRadioRetrofit
import com.telrator.accuradio.repository.AccuRadioRepositoryImpl
import com.telrator.accuradio.ui.common.BaseFragment
import com.telrator.accuradio.ui.common.ParamEnum

class ChannelsFragment : BaseFragment(), SwipeRefreshLayout.OnRefreshListener {

    /**
     * Created on first access, which happens in onResume once context is available; the factory
     * passes a Retrofit instance built from the default shared preferences into the repository.
     */
    private val viewModel: ChannelsViewModel by lazy {
        ViewModelProviders.of(
            this,
            object : ViewModelProvider.Factory {
                override fun <T : ViewModel> create(modelClass: Class<T>): T {
                    val retrofitInstance = AccuRadioRetrofit.getRetrofitInstance(
                        PreferenceManager.getDefaultSharedPreferences(context)
                    )
                    val accuRadioRepository = AccuRadioRepositoryImpl(retrofitInstance)
                    // The unchecked cast holds because this factory is only used by the get call
                    // below, which asks for ChannelsViewModel.
                    return ChannelsViewModel(accuRadioRepository) as T
                }
            }
        ).get(ChannelsViewModel::class.java)
    }
    /**
     * Assigned in setAdapter during onResume, so the channel observer always finds it set.
     */
    lateinit var adapter: GeneralChannelAdapter
    private var brandParam: String? = null
    private var USERID: String? = null
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_general, container, false)
    }

    override fun onResume() {
        super.onResume()

        // Read on every resume so that row clicks use the current stored user id, which may be
        // null.
        USERID = PreferenceManager.getDefaultSharedPreferences(context)
            .getString("user_id", null)
        brandParam = arguments?.getString("brandParam")
        // The adapter and the observers are set up after this call, so the result reaches the new
        // adapter through the channelResponse observer.
        viewModel.getChanel(brandParam)
        setAdapter()
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout).isEnabled = true
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout)?.setOnRefreshListener(this)

        // One flag drives both the progress bar and the pull-to-refresh indicator, and a stale
        // error message is hidden when loading starts.
        viewModel.showSpinner.observe(viewLifecycleOwner, Observer {
            requireView().findViewById<ProgressBar>(R.id.progress_bar)?.visibility =
                if (it == true) View.VISIBLE else View.GONE
            requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout)?.isRefreshing = it
            if (it == true) {
                requireView().findViewById<TextView>(R.id.errorMessage)?.visibility = View.GONE
            }
        })
        viewModel.channelResponse.observe(viewLifecycleOwner, Observer {
            when {
                // Null is the value onPause leaves behind, so nothing is drawn for a cleared
                // response.
                it?.channels == null -> return@Observer
                // An empty list shows the no-channels message and leaves the adapter as it is.
                it.channels.isEmpty() -> {
                    requireView().findViewById<TextView>(R.id.errorMessage)?.visibility =
                        View.VISIBLE
                    requireView().findViewById<TextView>(R.id.errorMessage)?.text =
                        getString(R.string.no_channels_found)
                }
                else -> {
                    requireView().findViewById<TextView>(R.id.errorMessage)?.visibility = View.GONE
                    adapter.addItems(it.channels)
                }
            }
        })
        viewModel.pointerResponse.observe(viewLifecycleOwner, Observer {
            if (it != null) {
                // A missing brand is sent to the player as an empty string.
                openPlayer(
                    it._id?.oid,
                    ParamEnum.genres,
                    brandParam ?: "",
                    it.name,
                    it.original_id,
                    it.ando
                )

                val tracker =
                    (requireActivity().application as AccuRadioApplication).defaultTracker

                sendTrackerPlayerLaunch(tracker, it.name)
            }
        })
        // Going offline leaves the screen by simulating a back press.
        viewModel.isOnline.observe(viewLifecycleOwner, Observer {
            if (it == false) {
                activity?.onBackPressed()
            }
        })
    }

    override fun onRefresh() {
        viewModel.getChanel(brandParam)
    }

    override fun onPause() {
        super.onPause()
        // Observers are removed first so that the resets below are not delivered to them. Without
        // this, every resume would also stack another observer on the same viewLifecycleOwner.
        viewModel.pointerResponse.removeObservers(viewLifecycleOwner)
        viewModel.channelResponse.removeObservers(viewLifecycleOwner)
        viewModel.showSpinner.removeObservers(viewLifecycleOwner)
        viewModel.isOnline.removeObservers(viewLifecycleOwner)
        viewModel.pointerResponse.value = null
        viewModel.showSpinner.value = false
        viewModel.channelResponse.value = null
        // Pull-to-refresh stays disabled while paused and is turned back on in onResume.
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout).isEnabled = false
    }

    private fun setAdapter() {
        requireView().findViewById<RecyclerView>(R.id.recycler_view).layoutManager =
            LinearLayoutManager(requireContext())
        // A click sends the row's id, its name and the stored user id to the pointer request.
        adapter = GeneralChannelAdapter(ArrayList()) { model ->
            viewModel.getChannelPointer(model._id?.oid, model.name, USERID)
        }
        requireView().findViewById<RecyclerView>(R.id.recycler_view).adapter = adapter
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Drops the RecyclerView's reference to the adapter when the view is destroyed.
        requireView().findViewById<RecyclerView>(R.id.recycler_view).adapter = null
    }
}
