/*
 * Loads home channel data and channel pointers through the repository and publishes the results in
 * LiveData fields for observers. Both requests run inside BaseViewModel's request wrapper.
 */
package com.telrator.accuradio.ui.main_screens.home

import androidx.lifecycle.MutableLiveData
import com.telrator.accuradio.enum_.RequestError
import com.telrator.accuradio.model.ChannelPointerResponse
import com.telrator.accuradio.model.HomeResponse
import com.telrator.accuradio.repository.AccuRadioRepository
import com.telrator.accuradio.ui.common.BaseViewModel

class HomeViewModel(private val repository: AccuRadioRepository) : BaseViewModel() {

    val response = MutableLiveData<HomeResponse>()
    val requestError = MutableLiveData<RequestError>()
    var disableBans: Boolean? = false

    fun getChannel(user_id: String?) {
        // A null or blank user id returns without a request, leaving response and requestError
        // unchanged.
        if (user_id.isNullOrBlank()) return
        request() {
            val apiResponse = repository.getHomeChannels(user_id)
            if (apiResponse.isSuccessful) {
                response.value = apiResponse.body()
            } else {
                // Any non-successful HTTP response is reported as ConnectionError, without reading
                // its body.
                requestError.value = RequestError.ConnectionError
            }
        }
    }

    val pointerResponse = MutableLiveData<ChannelPointerResponse>()

    fun getChannelPointer(channel_id: String?, name: String?, user_id: String?) {
        request() {
            val apiResponse = repository.getChannelPointer(channel_id, name, user_id)
            if (apiResponse.isSuccessful) {
                // The copy stamps the requested channel_id onto the body. A null body posts null,
                // and a failed response posts nothing and sets no error.
                pointerResponse.value = apiResponse.body()?.copy(channel_id = channel_id)
            }
        }
    }


    fun getOriginalId(channel_id: String?) {
        getOriginalChannelId(repository, channel_id)
    }

}
