/*
 * Turns a deep link URL into lookup results for DeepLinkRouter. It strips the site prefix, asks
 * the repository what the path points to and, for channel links, starts a second request for the
 * channel pointer. Results go to response and channelResponse, and every failure is reported as a
 * message on responseException.
 */
package com.telrator.accuradio.deeplink

import androidx.lifecycle.MutableLiveData
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.telrator.accuradio.model.ChannelPointerResponse
import com.telrator.accuradio.model.DeepLinkResponse
import com.telrator.accuradio.repository.AccuRadioRepository
import com.telrator.accuradio.ui.common.BaseViewModel

class DeepLinkViewModel(private val repository: AccuRadioRepository) : BaseViewModel() {

    val response by lazy { MutableLiveData<DeepLinkResponse?>() }

    val channelResponse by lazy { MutableLiveData<ChannelPointerResponse>() }

    fun getDeepLinkInformation(_path: String?, user_id: String?) {
        // An empty path or user id makes no request; the router's error observer then opens the
        // default screen.
        if (_path.isNullOrBlank() || user_id.isNullOrBlank()) {
            responseException.value = "path/user_id is empty"
            FirebaseCrashlytics.getInstance().log("path/user_id is empty")
            return
        }

        val path = _path.replace("https://www.accuradio.com", "")
            .replace("http://www.accuradio.com", "")
            .replace("#!/", "")

        request {
            val response = repository.getDeepLinkInformation(path)
            // HTTP success alone is not enough; the body's status must also be "ok".
            if (response.isSuccessful && response.body()?.status == "ok") {
                if (response.body()?.category == "channel") {
                    // For a channel link this starts a second request, and the lookup result is
                    // still published below.
                    getChannelPointer(
                        response.body()?.channel_id,
                        response.body()?.name,
                        user_id
                    )
                }
                this@DeepLinkViewModel.response.value = response.body()
            } else {
                // A body's status text is preferred, for example "error"; an unsuccessful Retrofit
                // response has no body, so its HTTP message is used.
                responseException.value = response.body()?.status ?: response.message()
            }
        }
    }

    fun getChannelPointer(channel_id: String?, name: String?, user_id: String?) {
        request {
            val response = repository.getChannelPointer(channel_id, name, user_id)
            // The spinner is turned off before the outcome is checked, so it stops on failure as
            // well.
            showSpinner.value = false
            if (response.isSuccessful) {
                // copy overwrites the body's channel_id with the id that was requested.
                channelResponse.value = response.body()?.copy(channel_id = channel_id)
            } else {
                responseException.value = response.message()
            }
        }
    }
}
