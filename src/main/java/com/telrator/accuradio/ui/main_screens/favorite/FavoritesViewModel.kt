/*
 * Loads and edits a user's favorite channels through the repository and reports the outcome
 * through LiveData for a screen to observe. Both network calls run inside the base class's request
 * block and clear showSpinner once the reply arrives. They post Failure to responseStatus when
 * either the HTTP call or the body status fails. A successful removal reloads the list by calling
 * getFavorites.
 */
package com.telrator.accuradio.ui.main_screens.favorite

import androidx.lifecycle.MutableLiveData
import com.telrator.accuradio.enum_.ResponseStatus
import com.telrator.accuradio.model.UserChannelsItem
import com.telrator.accuradio.repository.AccuRadioRepository
import com.telrator.accuradio.ui.common.BaseViewModel

class FavoritesViewModel(private val repository: AccuRadioRepository) : BaseViewModel() {

    val response = MutableLiveData<ArrayList<UserChannelsItem>>()
    val responseStatus = MutableLiveData<ResponseStatus>()
    var disableBans: Boolean? = false

    fun getFavorites(user_id: String?) {

        // A null or blank id returns before any request, so neither response nor responseStatus
        // changes.
        if (user_id.isNullOrBlank()) {
            return
        }
        request {

            val result = repository.getFavorites(user_id)
            showSpinner.value = false
            if (result.isSuccessful) {
                val resultBody = result.body()
                // Only a body whose status is exactly "ok" updates response; a null body falls
                // through to Failure.
                if (resultBody?.status == "ok") {
                    response.value = resultBody?.channels
                } else {
                    responseStatus.value = ResponseStatus.Failure
                }
            } else {
                responseStatus.value = ResponseStatus.Failure
            }
        }
    }

    fun removeFavorite(channel: String?, user_id: String?) {

        if (user_id.isNullOrBlank()) {
            return
        }
        if (channel.isNullOrBlank()) {
            return
        }
        request {
            val result = repository.removeFavorite(user_id, channel)
            showSpinner.value = false
            if (result.isSuccessful) {
                val resultBody = result.body()
                if (resultBody?.status == "ok") {
                    // Refetches the whole list so that observers of response get the server's copy
                    // after the removal.
                    getFavorites(user_id)
                } else {
                    responseStatus.value = ResponseStatus.Failure
                }
            } else {
                responseStatus.value = ResponseStatus.Failure
            }
        }
    }

    fun getOriginalId(channel_id: String?) {
        getOriginalChannelId(repository, channel_id)
    }
}
