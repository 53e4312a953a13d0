/*
 * Loads a user's channel history through the repository and lets the user delete entries,
 * publishing results through LiveData. Both requests return without doing anything when an id is
 * null or blank. A successful delete calls getHistory again, so the list is reloaded from the
 * server rather than edited locally. Any unsuccessful response posts ConnectionError instead of
 * data.
 */
package com.telrator.accuradio.ui.main_screens.history

import androidx.lifecycle.MutableLiveData
import com.telrator.accuradio.enum_.RequestError
import com.telrator.accuradio.model.UserChannelsItem
import com.telrator.accuradio.repository.AccuRadioRepository
import com.telrator.accuradio.ui.common.BaseViewModel

class HistoryViewModel(private val repository: AccuRadioRepository) : BaseViewModel() {

    val response = MutableLiveData<ArrayList<UserChannelsItem>?>()
    val requestError = MutableLiveData<RequestError>()
    var disableBans: Boolean? = false

    fun getHistory(user_id: String?) {
        if (user_id.isNullOrBlank()) return

        request {
            val result = repository.getHistory(user_id)
            showSpinner.value = false
            if (result.isSuccessful) {
                // A body without user_channels posts null, so observers of response must accept a
                // null list.
                response.value = result.body()?.user_channels
            } else {
                requestError.value = RequestError.ConnectionError
            }
        }
    }

    fun deleteChannel(id: String?, user_id: String?) {
        if (id.isNullOrBlank() || user_id.isNullOrBlank()) return

        request {
            val result = repository.deleteChannel(id, user_id)
            showSpinner.value = false
            if (result.isSuccessful) {
                getHistory(user_id)
            } else {
                requestError.value = RequestError.ConnectionError
            }
        }
    }

    fun getOriginalId(channel_id: String?) {
        getOriginalChannelId(repository, channel_id)
    }
}
