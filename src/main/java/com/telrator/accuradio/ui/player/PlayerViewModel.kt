/*
 * Keeps the player screen's server-backed state for the current channel and track: favorite
 * status, song rating and artist or track bans. Each action first checks that its ids are
 * non-blank. It then runs a repository call, either in viewModelScope or through the inherited
 * request helper, and posts the result to a MutableLiveData that the screen observes. The favorite
 * calls read isFavorite to skip redundant requests, and the ban calls read channel_id, so both
 * must be current beforehand.
 */
package com.telrator.accuradio.ui.player

import android.util.Log
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.telrator.accuradio.enum_.Banned
import com.telrator.accuradio.enum_.ResponseStatus
import com.telrator.accuradio.model.FavoriteStatusResponse
import com.telrator.accuradio.model.GetRatingResponse
import com.telrator.accuradio.model.Track
import com.telrator.accuradio.repository.AccuRadioRepository
import com.telrator.accuradio.ui.common.BaseViewModel
import kotlinx.coroutines.launch

class PlayerViewModel(private val repository: AccuRadioRepository) : BaseViewModel() {

    val favoriteStatusResponse = MutableLiveData<FavoriteStatusResponse>()
    val isFavorite = MutableLiveData<Boolean>()
    val rateInfo = MutableLiveData<GetRatingResponse?>(null)
    var track: MutableLiveData<Track> = MutableLiveData()
    /**
     * Read by banArtist and banTrack and never checked there, so set it to the playing channel
     * before banning.
     */
    var channel_id: String = ""
    val bannedResponse = MutableLiveData<Pair<ResponseStatus, Banned>>()
    val ratingResponse = MutableLiveData<Int>()

    //region BOOKMARK
    fun getFavoriteStatus(user_id: String?, channel: String?) {
        // Null or blank ids skip the call entirely, so neither the spinner nor
        // favoriteStatusResponse changes.
        if (!user_id.isNullOrBlank() && !channel.isNullOrBlank()) {
            showSpinner.value = true
            viewModelScope.launch {
                try {
                    val response = repository.getFavoriteStatus(user_id, channel)
                    showSpinner.value = false
                    if (response.isSuccessful) {
                        favoriteStatusResponse.value = response.body()
                    }
                } catch (ex: Exception) {
                    // After a failure favoriteStatusResponse keeps its previous value.
                    Log.e(javaClass.name, ex.message ?: "")
                } finally {
                    // Clearing again in finally keeps the spinner from staying on when the call
                    // throws before the reset inside try.
                    showSpinner.value = false
                }
            }
        }
    }

    fun addFavorite(user_id: String?, channel: String?) {
        // Only null (unknown) or false lets the request go out, so a second tap while already a
        // favorite sends nothing.
        if (!user_id.isNullOrBlank() && !channel.isNullOrBlank() && isFavorite.value != true) {
            request {
                val response = repository.addFavorite(user_id, channel)
                showSpinner.value = false
                // Both HTTP success and a body status of "ok" are needed; otherwise isFavorite
                // stays as it was.
                if (response.isSuccessful && response.body()?.status == "ok") {
                    isFavorite.value = true
                }
            }
        }
    }

    fun removeFavorite(user_id: String?, channel: String?) {
        // Mirrors addFavorite: a known false value suppresses the call, while null still lets it
        // through.
        if (!user_id.isNullOrBlank() && !channel.isNullOrBlank() && isFavorite.value != false) {
            request {
                val response = repository.removeFavorite(user_id, channel)
                showSpinner.value = false
                if (response.isSuccessful && response.body()?.status == "ok") {
                    isFavorite.value = false
                }
            }
        }
    }
    //endregion

    //region RATING MANAGEMENT
    fun getRateSong(user_id: String?, track: String?) {
        if (!track.isNullOrBlank() && !user_id.isNullOrBlank()) {
            request {
                val response = repository.getRate(user_id, track)
                showSpinner.value = false
                if (response.isSuccessful) {
                    rateInfo.value = response.body()
                }
            }
        }
    }

    fun setRateSong(user_id: String?, track: String?, rate: Int) {
        if (!user_id.isNullOrBlank() && !track.isNullOrBlank()) {
            request({
                val response = repository.setRate(user_id, track, rate)
                if (response.isSuccessful) {
                    // Observers tell outcomes apart by value: the submitted rate, -2 when the
                    // server answers unsuccessfully, or -1 from the second block given to request.
                    ratingResponse.value = rate
                } else ratingResponse.value = -2
            }, {
                ratingResponse.value = -1
            })
        }
    }
    //endregion

    //region BANNED
    fun banArtist(user_id: String?, track_id: String?) {
        if (!user_id.isNullOrBlank() && !track_id.isNullOrBlank()) {
            request {
                val response = repository.banArtist(user_id, track_id, channel_id)
                // Both ban calls share this LiveData, so the Banned tag tells observers which
                // action the status belongs to.
                bannedResponse.value = ((if (response.isSuccessful) ResponseStatus.Success else ResponseStatus.Failure) to Banned.Artist)
            }
        }
    }

    fun banTrack(user_id: String?, track_id: String?) {
        if (!user_id.isNullOrBlank() && !track_id.isNullOrBlank()) {
            request {
                val response = repository.banTrack(user_id, track_id, channel_id)
                bannedResponse.value = ((if (response.isSuccessful) ResponseStatus.Success else ResponseStatus.Failure) to Banned.Track)
            }
        }
    }
    //endregion

    fun isAd(): Boolean {
        // Gives false when no track is set or its isAd is not true.
        return track.value?.isAd == true
    }

}
