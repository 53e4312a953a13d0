/*
 * Loads one user's removed artists or removed tracks for a channel as RemovedContent rows, and
 * restores a single removed item. Both methods return without doing anything if any argument is
 * null or blank. A bannedType of "artists" selects the artist actions, and any other value selects
 * the track actions. Results reach observers through three LiveData: contentResponse for the list,
 * requestError for a failure or an empty result, and unbanContent for the restored id. After an
 * unban succeeds, getBannedContent runs again, so observers get the id first and then a refreshed
 * list, or Failure if nothing is left.
 */
package com.telrator.accuradio.ui.bannedContent

import androidx.lifecycle.MutableLiveData
import com.telrator.accuradio.enum_.ResponseStatus
import com.telrator.accuradio.model.RemovedContent
import com.telrator.accuradio.repository.AccuRadioRepository
import com.telrator.accuradio.ui.common.BaseViewModel

class BannedContentViewModel(private val repository: AccuRadioRepository): BaseViewModel() {
    val requestError = MutableLiveData<ResponseStatus>()
    val unbanContent = MutableLiveData<String>();
    val contentResponse = MutableLiveData<ArrayList<RemovedContent>>()
    fun getBannedContent(channel_id:String?,bannedType:String?,user_id:String?) {
        if (channel_id.isNullOrBlank() || bannedType.isNullOrBlank() ||  user_id.isNullOrBlank()) return
        // For example, "artists" becomes "removed_artists", while "tracks" or any other string
        // becomes "removed_tracks".
        val action = if (bannedType == "artists") "removed_artists" else "removed_tracks"
        request {
            val result = repository.getBannedContent(channel_id!!, action, user_id!!)
            showSpinner.value = false
            if (result.isSuccessful) {
                val data = result.body()
                // Failure is posted only when both lists are null or empty, or the body is null.
                // So asking for artists when only tracks exist publishes an empty contentResponse
                // instead.
                if (data?.removed_tracks.isNullOrEmpty() && data?.removed_artists.isNullOrEmpty()) {
                    requestError.value = ResponseStatus.Failure
                } else {
                    val contentList = ArrayList<RemovedContent>()
                    if (bannedType == "artists") {
                        var model: RemovedContent
                        // Null entries are skipped. Each artist row gets only a title and an id,
                        // and its other fields keep RemovedContent's defaults.
                        data?.removed_artists?.forEach { artistsItem ->
                            artistsItem?.let {
                                model = RemovedContent()
                                model.title = artistsItem.artistdisplay
                                model.id = artistsItem._id
                                contentList.add(model)
                            }
                        }
                    } else {
                        var model: RemovedContent
                        data?.removed_tracks?.forEach { tracksItem ->
                            tracksItem?.let {
                                model = RemovedContent()
                                // For tracks, the title field holds the artist and the description
                                // holds the track title.
                                model.title = tracksItem.track_artist
                                model.description = tracksItem.title
                                // The album's cdcover is appended directly to a fixed cover path
                                // prefix.
                                model.image_url =
                                    "https://www.accuradio.com/static/images/covers155" + tracksItem.album?.cdcover
                                model.id = tracksItem.track_id
                                contentList.add(model)
                            }
                        }
                    }
                    contentResponse.value = contentList

                }
            } else {
                // A non-successful HTTP response posts the same Failure as an empty result.
                requestError.value = ResponseStatus.Failure
            }
        }
    }

    fun unbanContent(channel_id: String?, bannedType: String?, user_id: String?, track_id: String?){
        if (channel_id.isNullOrBlank() || bannedType.isNullOrBlank() || track_id.isNullOrBlank() || user_id.isNullOrBlank()) return
        // The same track_id argument is sent as the item id for both artists and tracks.
        val type = if (bannedType == "artists") "add_artist" else "add_track"
        request {
            val response = repository.unbanContent(channel_id!!,type,user_id!!,track_id!!)
            showSpinner.value = false
            if(response.isSuccessful){
                val data = response.body()
                // Any other status, or an unsuccessful response, publishes nothing, so observers
                // get no error signal.
                if(data?.status == "ok") {
                    unbanContent.value = track_id
                    // This re-fetches with the same arguments so the list drops the restored item.
                    getBannedContent(channel_id,bannedType,user_id)
                }
            }

        }
    }
}
