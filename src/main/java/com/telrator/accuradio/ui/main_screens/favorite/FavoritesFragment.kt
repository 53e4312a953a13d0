/*
 * Shows the signed-in user's favorite channels in a swipe-to-refresh list, backed by a
 * FavoritesViewModel that is built on first use around a repository. onCreateView reads the user
 * id and email from the default shared preferences. Each onResume re-enables the refresh gesture,
 * builds a fresh adapter, subscribes to the view model's LiveData streams and requests the
 * favorites; onPause undoes those subscriptions. Tapping a row asks the view model for the
 * channel's original id, and the answer opens the player. Long-pressing a row offers a dialog that
 * removes the favorite.
 */
package com.telrator.accuradio.ui.main_screens.favorite

import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelProviders
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.telrator.accuradio.AccuRadioApplication
import com.telrator.accuradio.R
import com.telrator.accuradio.adapter.ChannelAdapter
import com.telrator.accuradio.enum_.ResponseStatus
import com.telrator.accuradio.framework.client.AccuRadioRetrofit
import com.telrator.accuradio.model.UserChannelsItem
import com.telrator.accuradio.repository.AccuRadioRepository
import com.telrator.accuradio.repository.AccuRadioRepositoryImpl
import com.telrator.accuradio.ui.common.BaseFragment
import com.telrator.accuradio.ui.common.CustomDialog
import com.telrator.accuradio.ui.common.ParamEnum
import java.util.ArrayList
import java.util.Calendar

class FavoritesFragment : BaseFragment(), SwipeRefreshLayout.OnRefreshListener {
    lateinit var adapter: ChannelAdapter
    /**
     * Stays null until onCreateView reads "user_id", and is passed unchanged to getFavorites and
     * removeFavorite.
     */
    var USERID: String? = null
    var CSRF: String? = null
    var USEREMAIL: String? = null
    var c = Calendar.getInstance()

    /**
     * Calendar.MONTH is zero-based and read once when the fragment is constructed, so January
     * gives 0 and month becomes "0".
     */
    var monthInt: Int = c[Calendar.MONTH]
    var month: String? = monthInt.toString()

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val mainView: View = inflater.inflate(R.layout.fragment_general, container, false)
        val prefs: SharedPreferences =
            PreferenceManager.getDefaultSharedPreferences(activity as Context)
        USERID = prefs.getString("user_id", null)
        USEREMAIL = prefs.getString("user_email", null)
        return mainView
    }

    override fun onResume() {
        super.onResume()
        // Turned back on here because onPause disables the gesture.
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout).isEnabled = true
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout)
            .setOnRefreshListener(this)
        // Must run before the observers are attached, because an observer can deliver the current
        // list at once and placeInList needs the lateinit adapter to exist.
        setAdapter()
        // An empty list shows the "no favorites" message. A non-empty list hides the message and
        // hands the items to the adapter.
        viewModel.response.observe(viewLifecycleOwner) { list ->
            if (list != null && list.size == 0) {
                requireView().findViewById<TextView>(R.id.errorMessage)
                    .setText(getString(R.string.no_favorites_found))
                requireView().findViewById<TextView>(R.id.errorMessage).visibility = View.VISIBLE
            } else {
                requireView().findViewById<TextView>(R.id.errorMessage).visibility = View.GONE
                placeInList(list!!)
            }
        }
        // A null value is treated like false for the progress bar. While loading, any earlier
        // error message is hidden.
        viewModel.showSpinner.observe(viewLifecycleOwner) { show ->
            requireView().findViewById<ProgressBar>(R.id.progress_bar).visibility =
                if (show == true) View.VISIBLE else View.GONE
            requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout)?.let {
                it.isRefreshing = show
            }
            if (show == true) requireView().findViewById<TextView>(R.id.errorMessage).visibility =
                View.GONE
        }

        // Only Failure changes the message. Other statuses leave the message as the list or
        // spinner observers set it.
        viewModel.responseStatus
            .observe(viewLifecycleOwner) { status ->
                if (status === ResponseStatus.Failure) {
                    requireView().findViewById<TextView>(R.id.errorMessage).visibility = View.VISIBLE
                    requireView().findViewById<TextView>(R.id.errorMessage)
                        .setText(getString(R.string.connection_failure))
                }
            }
        viewModel.isOnline.observe(
            viewLifecycleOwner
        ) { online ->
            if (online == false) showAlert(getString(R.string.connection_failure))
        }
        // A non-null value opens the player in favorites mode with the first added channel's id.
        // It uses the disableBans value stored when the row was tapped.
        viewModel.originalChannelResponse.observe(viewLifecycleOwner) {
            if (it != null) openPlayer(
                it._id?.oid,
                ParamEnum.favorites,
                "Favorites",
                it.name,
                it.added_channels?.firstOrNull()?.oid,
                it.andoid,
                viewModel.disableBans
            )

        }
        // Runs on every resume, so the list reloads each time the fragment returns to the
        // foreground.
        viewModel.getFavorites(USERID)
    }

    private fun setAdapter() {
        requireView().findViewById<RecyclerView>(R.id.recycler_view).layoutManager =
            LinearLayoutManager(requireContext())
        adapter = ChannelAdapter(arrayListOf(),
            listener = {
                viewModel.disableBans = it.disable_bans
                viewModel.getOriginalId(it._id?.oid)
                val application = requireActivity().application as AccuRadioApplication
                val mTracker = application.defaultTracker
                sendTrackerPlayerLaunch(mTracker, it.name)
            },
            longPressListener = {
                CustomDialog(
                    layoutInflater = layoutInflater,
                    context = requireActivity()
                ).create(false)
                    .setTitle(getString(R.string.remove_channel))
                    .setSubTitle(getString(R.string.want_to_remove) + " '" + it.name + "' " + getString(R.string.from_favorites))
                    .setPositiveButton(
                        getString(R.string.remove)
                    ) {
                        // Only runs when the dialog's positive button is pressed. Cancel does
                        // nothing.
                        viewModel.removeFavorite(
                            it._id?.oid,
                            USERID
                        )
                    }
                    .setCancelButton("Cancel", {}).show()
            })
        requireView().findViewById<RecyclerView>(R.id.recycler_view).adapter = adapter
    }


    override fun onPause() {
        super.onPause()
        // Observers are added again on every onResume. Removing them here keeps each resume from
        // stacking another set of observers.
        viewModel.response.removeObservers(viewLifecycleOwner)
        viewModel.showSpinner.removeObservers(viewLifecycleOwner)
        viewModel.responseStatus.removeObservers(viewLifecycleOwner)
        viewModel.isOnline.removeObservers(viewLifecycleOwner)
        viewModel.originalChannelResponse.removeObservers(viewLifecycleOwner)
        // LiveData replays its last value to new observers. Clearing it stops the next onResume
        // from reopening the player for the previous tap.
        viewModel.originalChannelResponse.value = null
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout).isEnabled = false
    }


    private fun placeInList(channels: ArrayList<UserChannelsItem>) {
        requireView().findViewById<RecyclerView>(R.id.recycler_view).layoutManager =
            LinearLayoutManager(requireContext())
        adapter.addItems(channels)
    }

    override fun onRefresh() {
        // Pull-to-refresh issues the same request as onResume. The spinner observer turns the
        // refresh indicator off when loading ends.
        viewModel.getFavorites(USERID)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        requireView().findViewById<RecyclerView>(R.id.recycler_view).adapter = null
    }

    val viewModel: FavoritesViewModel by lazy {
        // The factory reads the default shared preferences to build the URL-encoded Retrofit
        // service and repository for the view model.
        ViewModelProviders.of(this, object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T {
                val prefs = PreferenceManager.getDefaultSharedPreferences(context)
                val accuService = AccuRadioRetrofit.getUrlEncodedRetrofitInstance(prefs)
                val repository: AccuRadioRepository = AccuRadioRepositoryImpl(accuService)
                return FavoritesViewModel(repository) as T
            }
        })[FavoritesViewModel::class.java]
    }
}
