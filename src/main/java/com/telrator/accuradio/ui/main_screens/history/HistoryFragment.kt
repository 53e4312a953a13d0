/*
 * Shows the signed-in user's channel history as a refreshable list, loaded through a view model
 * whose repository uses a Retrofit client set up from shared preferences. The history request
 * starts once when the view is created and again on every swipe-to-refresh, each time keyed by the
 * stored user id. Each resume builds a new empty adapter and registers observers for the list,
 * spinner, errors, connectivity and the channel to play. Each pause removes those observers and
 * clears the pending channel. Tapping a channel first resolves its original id through the view
 * model, and the player opens only when that result arrives; the other item callback asks for
 * confirmation before deleting the channel from history.
 */
package com.telrator.accuradio.ui.main_screens.history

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
import com.telrator.accuradio.adapter.ChannelAdapter
import com.telrator.accuradio.enum_.RequestError
import com.telrator.accuradio.framework.client.AccuRadioRetrofit
import com.telrator.accuradio.repository.AccuRadioRepository
import com.telrator.accuradio.repository.AccuRadioRepositoryImpl
import com.telrator.accuradio.ui.common.BaseFragment
import com.telrator.accuradio.ui.common.CustomDialog
import com.telrator.accuradio.ui.common.ParamEnum

class HistoryFragment : BaseFragment(), SwipeRefreshLayout.OnRefreshListener {

    lateinit var adapter: ChannelAdapter
    var USERID: String? = null
    var USEREMAIL: String? = null

    /**
     * A custom factory is needed because HistoryViewModel takes a repository. ViewModelProviders
     * returns the instance already stored for this fragment when there is one, so the factory runs
     * only the first time. The lazy delegate builds it on first use in onCreateView, when the
     * fragment has a context.
     */
    private val viewModel : HistoryViewModel by lazy {
        ViewModelProviders.of  (this@HistoryFragment , object : ViewModelProvider.Factory {
            override fun <T : ViewModel> create(modelClass: Class<T>): T {
                val sharedPref = PreferenceManager.getDefaultSharedPreferences(this@HistoryFragment .context)
                val apiService =AccuRadioRetrofit.getUrlEncodedRetrofitInstance(sharedPref)
                val repository: AccuRadioRepository = AccuRadioRepositoryImpl(apiService)
                @Suppress("UNCHECKED_CAST")
                return HistoryViewModel(repository) as T
            }
        })[HistoryViewModel::class.java]
    }
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val rootView = inflater.inflate(R.layout.fragment_general , container, false)
        val sharedPref = PreferenceManager.getDefaultSharedPreferences(activity)
         // Either value can be null when nothing is stored under its key. The id is passed on
         // unchanged to getHistory and deleteChannel.
         USERID = sharedPref.getString("user_id", null)
         USEREMAIL = sharedPref.getString("user_email", null)
        // The request starts before any observer is attached in onResume. A result that arrives
        // earlier is not lost, because LiveData hands its latest value to an observer once it
        // becomes active.
        viewModel.getHistory(USERID)
        return rootView
    }

    override fun onResume() {
        super.onResume()
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout).isEnabled = true
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout)?.setOnRefreshListener(this)
        // The adapter is recreated empty on every resume, so the list is filled again only by the
        // latest value redelivered to the response observer below.
        setAdapter()

        viewModel.response.observe(viewLifecycleOwner, Observer {
            // An empty list shows the no-history message. A null value takes the else branch,
            // which hides the message and leaves the adapter untouched.
            if (it?.size==0){
                requireView().findViewById<TextView>(R.id.errorMessage).text = getString(R.string.no_history_found)
                requireView().findViewById<TextView>(R.id.errorMessage).visibility = View.VISIBLE
            }
            else {
                requireView().findViewById<TextView>(R.id.errorMessage).visibility = View.GONE
                it?.let { adapter.addItems(it) }
            }
        })

        viewModel.showSpinner.observe(viewLifecycleOwner, Observer {
            requireView().findViewById<ProgressBar>(R.id.progress_bar).visibility = if (it==true) View.VISIBLE else View.GONE
            requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout)?.isRefreshing =it
            // A load that is starting hides any earlier error or empty-history message.
            if (it==true) requireView().findViewById<TextView>(R.id.errorMessage).visibility = View.GONE
        })

        viewModel.requestError.observe(viewLifecycleOwner, Observer {
            if (it== RequestError.ConnectionError){
                requireView().findViewById<TextView>(R.id.errorMessage).visibility = View.VISIBLE
                requireView().findViewById<TextView>(R.id.errorMessage).text = getString(R.string.connection_failure)
            }
        })

        viewModel.isOnline.observe(viewLifecycleOwner, Observer {
            if (it==false){
                showAlert(getString(R.string.connection_failure))
            }
        })

        // This fires after getOriginalId produces a result. The player gets the resolved channel's
        // id, the id of its first added channel (or null) and the disableBans flag that was saved
        // when the item was tapped.
        viewModel.originalChannelResponse.observe(viewLifecycleOwner, Observer {
            it?.let {
                openPlayer(it._id?.oid, ParamEnum.history,"History",it.name, it.added_channels?.firstOrNull()?.oid,it.andoid, viewModel.disableBans )
            }
        })

    }

    /**
     * A refresh reuses the user id read in onCreateView. It does not read preferences again.
     */
    override fun onRefresh() {
        viewModel.getHistory(USERID)
    }
    private fun setAdapter(){
        requireView().findViewById<RecyclerView>(R.id.recycler_view).layoutManager = LinearLayoutManager(requireContext())
        adapter = ChannelAdapter(arrayListOf(), {
            // The flag is saved on the view model before the lookup, so the
            // originalChannelResponse observer can pass it to openPlayer later.
            viewModel.disableBans = it.disable_bans
            viewModel.getOriginalId(it._id?.oid)
            sendTrackerPlayerLaunch(((requireActivity()).application as AccuRadioApplication).defaultTracker, it.name)
        },{
            CustomDialog(layoutInflater, requireActivity()).create(false)
                .setTitle(getString(R.string.remove_channel))
                .setSubTitle(getString(R.string.want_to_remove)+" '"+it.name+"' "+getString(R.string.from_history))
                .setPositiveButton(getString(R.string.remove)) {
                    // The deletion is keyed by the clicked channel's id together with the stored
                    // user id.
                    viewModel.deleteChannel(it._id?.oid,USERID)
                }
                .setCancelButton("Cancel") {}
                .show()
        })
        requireView().findViewById<RecyclerView>(R.id.recycler_view).adapter = adapter
    }

    override fun onPause() {
        super.onPause()
        // These are removed here because onResume registers new observers on every resume.
        viewModel.originalChannelResponse.removeObservers(viewLifecycleOwner)
        viewModel.response.removeObservers(viewLifecycleOwner)
        viewModel.showSpinner.removeObservers(viewLifecycleOwner)
        viewModel.requestError.removeObservers(viewLifecycleOwner)
        viewModel.isOnline.removeObservers(viewLifecycleOwner)
        // Clearing the value stops the player from opening again when the observer is registered
        // on the next resume.
        viewModel.originalChannelResponse.value = null
        // Swipe-to-refresh stays off while paused; onResume turns it back on.
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout).isEnabled = false
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Detaching the adapter means the RecyclerView no longer holds it or its click callbacks,
        // which refer to this fragment.
        requireView().findViewById<RecyclerView>(R.id.recycler_view).adapter = null
    }


}
