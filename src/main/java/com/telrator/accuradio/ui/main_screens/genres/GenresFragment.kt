/*
 * Shows the list of genre brands and opens a ChannelsFragment for the chosen brand, either when a
 * row is tapped or when the hosting NavigatorActivity reports a deep-link parameter. The work is
 * tied to onResume and onPause. Each resume re-enables pull-to-refresh, builds a fresh adapter,
 * asks GenresViewModel for the genres and attaches observers for the list, the spinner, request
 * errors and the online state. Each pause removes those observers and disables refresh. The view
 * model is created lazily through a factory that wires a repository over a Retrofit client built
 * from the default shared preferences.
 */
package com.telrator.accuradio.ui.main_screens.genres

import android.os.Bundle
import android.util.Log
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
import com.telrator.accuradio.R
import com.telrator.accuradio.adapter.GenresAdapter
import com.telrator.accuradio.enum_.RequestError
import com.telrator.accuradio.framework.client.AccuRadioRetrofit
import com.telrator.accuradio.repository.AccuRadioRepositoryImpl
import com.telrator.accuradio.ui.NavigatorActivity
import com.telrator.accuradio.ui.common.BaseFragment
import com.telrator.accuradio.ui.main_screens.genres.channels.ChannelsFragment

class GenresFragment : BaseFragment(), SwipeRefreshLayout.OnRefreshListener {

    lateinit var adapter: GenresAdapter

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_genres, container, false)
    }

    override fun onResume() {
        super.onResume()

        // Refresh is switched back on here because onPause turns it off.
        requireView().findViewById<SwipeRefreshLayout>(R.id.genres_swipe_refresh_layout).isEnabled = true
        requireView().findViewById<SwipeRefreshLayout>(R.id.genres_swipe_refresh_layout)?.setOnRefreshListener(this)

        // The adapter is rebuilt on every resume, so it starts empty and is filled only by the
        // next response.
        setAdapter()
        viewModel.getGenres()

        val activity = activity as NavigatorActivity?
        val param = activity?.checkDeepParam()

        // A deep-link parameter skips the list and goes straight to that brand's channels, passing
        // the same bundle keys as a row tap, so ChannelsFragment reads them the same way on both
        // paths.
        if (param != null) {
            Log.d("DEEP LINK IN GENRE FRAG",param)
            val name = activity?.checkDeepName()
            val channelFragment = ChannelsFragment()

            val bundle = Bundle()
            bundle.putString("brandParam", param)
            bundle.putString("name", name)
            channelFragment.arguments = bundle

            val fragmentTransaction = parentFragmentManager.beginTransaction()
            fragmentTransaction.replace(R.id.genresLayoutID, channelFragment)
            fragmentTransaction.addToBackStack(null)
            fragmentTransaction.commit()
        }

        viewModel.response.observe(viewLifecycleOwner, Observer {
            // Only a reply whose brand list is present and empty shows the no-genres message; any
            // other reply hides the message and appends its brands to the adapter.
            if (it?.brands?.size == 0) {
                requireView().findViewById<TextView>(R.id.genresErrorMessage).text =
                    this@GenresFragment.getString(R.string.no_genres_found)
                requireView().findViewById<TextView>(R.id.genresErrorMessage).visibility =
                    View.VISIBLE
            } else {
                requireView().findViewById<TextView>(R.id.genresErrorMessage).visibility =
                    View.GONE
                adapter.addItems(it.brands)
            }
        })
        viewModel.showSpinner.observe(viewLifecycleOwner, Observer {
            requireView().findViewById<ProgressBar>(R.id.progress_bar).visibility =
                if (it == true) View.VISIBLE else View.GONE
            // The refresh indicator follows the same spinner flag, so a pull-to-refresh gesture
            // stops animating when the view model clears showSpinner.
            requireView().findViewById<SwipeRefreshLayout>(R.id.genres_swipe_refresh_layout).isRefreshing = it
        })

        viewModel.requestError.observe(viewLifecycleOwner, Observer {
            // Other RequestError values leave the error text unchanged.
            if (it == RequestError.ConnectionError) {
                requireView().findViewById<TextView>(R.id.genresErrorMessage).visibility =
                    View.VISIBLE
                requireView().findViewById<TextView>(R.id.genresErrorMessage).text =
                    this@GenresFragment.getString(R.string.connection_failure)
            }
        })
        viewModel.isOnline.observe(viewLifecycleOwner, Observer {
            if (it == false) {
                showAlert(this@GenresFragment.getString(R.string.connection_failure))
            }
        })
    }

    override fun onRefresh() {
        viewModel.getGenres()
    }

    private fun setAdapter() {
        val layoutManager = LinearLayoutManager(requireContext())
        requireView().findViewById<RecyclerView>(R.id.recycler_view).layoutManager = layoutManager

        // Each tap builds a bundle with the tapped item's param and name and replaces the genres
        // container. The transaction is tagged with the genre string, and the back-stack entry is
        // named after this fragment's class, so Back returns to the list.
        adapter = GenresAdapter(arrayListOf()) {

            val channelFragment = ChannelsFragment()

            val bundle = Bundle()
            bundle.putString("brandParam", it.param)
            bundle.putString("name", it.name)
            channelFragment.arguments = bundle

            val fragmentTransaction = parentFragmentManager.beginTransaction()
            fragmentTransaction.replace(
                R.id.genresLayoutID,
                channelFragment,
                this.getString(R.string.genre)
            )
            fragmentTransaction.addToBackStack(this.javaClass.name)
            fragmentTransaction.commit()

        }
        requireView().findViewById<RecyclerView>(R.id.recycler_view).adapter = adapter
    }

    override fun onPause() {
        super.onPause()
        // onResume observes these again, so they do not stack up across resumes.
        viewModel.response.removeObservers(viewLifecycleOwner)
        viewModel.showSpinner.removeObservers(viewLifecycleOwner)
        viewModel.requestError.removeObservers(viewLifecycleOwner)
        viewModel.isOnline.removeObservers(viewLifecycleOwner)
        // Disabling the layout stops a pull gesture from starting a refresh while the fragment is
        // paused.
        requireView().findViewById<SwipeRefreshLayout>(R.id.genres_swipe_refresh_layout).isEnabled =
            false
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Detaches the adapter from the RecyclerView as the view is torn down.
        requireView().findViewById<RecyclerView>(R.id.recycler_view).adapter = null
    }

    /**
     * ViewModelProviders scopes the view model to this fragment, so the factory runs only when the
     * provider holds no GenresViewModel for it yet, at the first access in onResume.
     */
    private val viewModel: GenresViewModel by lazy {
        ViewModelProviders.of(this, object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T {

                val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)

                return GenresViewModel(
                    AccuRadioRepositoryImpl(
                        AccuRadioRetrofit.getRetrofitInstance(
                            sharedPreferences
                        )
                    )
                ) as T
            }
        }).get(GenresViewModel::class.java)
    }
}
