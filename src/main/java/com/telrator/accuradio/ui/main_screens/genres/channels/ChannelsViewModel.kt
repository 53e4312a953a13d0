/*
 * Fetches channel lists and channel pointers from the repository inside request blocks and
 * publishes the results through LiveData that the fragment observes. Each fetch switches
 * showSpinner off once a response arrives, whether or not it succeeded.
 */
package com.telrator.accuradio.ui.main_screens.genres.channels

import androidx.lifecycle.MutableLiveData
import com.telrator.accuradio.model.ChannelBrowserResponse
import com.telrator.accuradio.model.ChannelPointerResponse
import com.telrator.accuradio.repository.AccuRadioRepository
import com.telrator.accuradio.ui.common.BaseViewModel

class ChannelsViewModel(private val repository: AccuRadioRepository) : BaseViewModel() {

    /**
     * Starts without a value and is set only from a successful response whose body status is "ok".
     */
    val channelResponse = MutableLiveData<ChannelBrowserResponse>()
    val pointerResponse = MutableLiveData<ChannelPointerResponse>(null)

    fun getChanel(path: String?) {
        // A null or blank brand skips the network call and only stops the spinner.
        if (path.isNullOrBlank()) {
            showSpinner.value = false
            return
        }
        request {
            val response = repository.searchChannels(path)
            showSpinner.value = false
            if (response.isSuccessful) {
                // A failed or non-"ok" response leaves the previous value in place, so observers
                // see no change.
                if (response.body()?.status == "ok") {
                    channelResponse.value = response.body()
                }
            }
        }
    }

    fun getChannelPointer(channel_id: String?, name: String?, user_id: String?) {
        request {
            val response = repository.getChannelPointer(channel_id, name, user_id)
            showSpinner.value = false
            // A successful response with a null body stores null, and the fragment's observer
            // ignores null.
            if (response.isSuccessful) {
                // Keep the requested channel id on the pointer
                pointerResponse.value = response.body()?.copy(original_id = channel_id)
            }
        }
    }
}
