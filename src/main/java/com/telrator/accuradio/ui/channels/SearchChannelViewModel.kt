/*
 * Searches channels and fetches a channel pointer, publishing the results through channelResponse
 * and pointerResponse. getChannels converts each raw search result into a ChannelsItem, wrapping
 * channel_uuid in an IdModel and keeping channel_iid as oldid. getChannelPointer passes its
 * arguments on unchecked, then stamps the requested channel_id and the caller's first_artist onto
 * the returned pointer. In both methods, an unsuccessful response publishes nothing.
 */
package com.telrator.accuradio.ui.channels

import androidx.lifecycle.MutableLiveData
import com.telrator.accuradio.model.ChannelPointerResponse
import com.telrator.accuradio.model.ChannelsItem
import com.telrator.accuradio.model.IdModel
import com.telrator.accuradio.repository.AccuRadioRepository
import com.telrator.accuradio.ui.common.BaseViewModel

class SearchChannelViewModel(private val repository: AccuRadioRepository) : BaseViewModel() {
    val channelResponse = MutableLiveData<ArrayList<ChannelsItem>>()
    val pointerResponse = MutableLiveData<ChannelPointerResponse>()

    fun getChannels(search_key: String?) {
        request {
            // search_key is passed on as given, even if null. Only getChannelPointer resets
            // showSpinner.
            val result = repository.getChannels(search_key)
            if (result.isSuccessful) {
                val channelList = ArrayList<ChannelsItem>()
                val dataList =
                    result.body()
                // A null body leaves the list empty, so an empty list is still published.
                dataList?.forEach { response ->
                    val newChannel = ChannelsItem(
                        name = response.channel_name,
                        description = response.channel_description,
                        first_artist = response.artist_iid,
                        _id = IdModel(oid = response.channel_uuid),
                        oldid = response.channel_iid
                    )
                    channelList.add(newChannel)
                }
                channelResponse.value = channelList
            }
        }
    }

    fun getChannelPointer(
        channel_id: String?,
        name: String?,
        user_id: String?,
        first_artist: String? = null
    ) {

        request {
            val result = repository
                .getChannelPointer(channel_id, name, user_id)
            showSpinner.value = false
            if (result.isSuccessful) {
                // The copy replaces the server's channel_id with the requested one. A null body
                // publishes null to observers.
                pointerResponse.value = result.body()?.copy(channel_id = channel_id)?.apply {
                    this.first_artist = first_artist
                }

            }
        }
    }
}
