/*
 * Fetches a channel playlist, turns each queued entry into a playable stream or ad, and reports
 * listening history, publishing outcomes through LiveData rather than return values. loadPlayList
 * fills playList and remembers the channel, user and first artist, so loadNextTrack can refill an
 * empty queue. loadNextTrack pops the head and sends it to a music-file check, an AdsWizz request
 * or an unpaid-ad lookup. Network work runs in GlobalScope coroutines and results arrive through
 * postValue. Unsuccessful playlist, track and unpaid-ad responses get one retry, with the last
 * posted playListError or trackResponse value marking a first failure; trackHistory sends
 * played-track data from TrackHistoryHelper and stores the returned session id.
 */
package com.telrator.accuradio.service

import android.content.Context
import android.util.Log
import androidx.lifecycle.MutableLiveData
import com.ad.core.adFetcher.AdRequestConnection
import com.ad.core.adManager.AdManager
import com.adswizz.core.adFetcher.AdswizzAdRequest
import com.adswizz.core.adFetcher.AdswizzAdZone
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.telrator.accuradio.communication.SongStatusHelper
import com.telrator.accuradio.communication.TrackEndingStatus
import com.telrator.accuradio.communication.TrackHistoryHelper
import com.telrator.accuradio.enum_.PlayListResponse
import com.telrator.accuradio.enum_.TrackResponse
import com.telrator.accuradio.framework.client.AccuRadioRetrofit
import com.telrator.accuradio.model.AdsModel
import com.telrator.accuradio.model.PlayedModel
import com.telrator.accuradio.model.Track
import com.telrator.accuradio.model.TrackCallResponse
import com.telrator.accuradio.model.TrackHistoryResponse
import com.telrator.accuradio.model.UnpaidAdsResponse
import com.telrator.accuradio.repository.AccuRadioRepository
import com.telrator.accuradio.repository.AccuRadioRepositoryImpl
import com.telrator.accuradio.utils.VolatileLiveData
import io.reactivex.disposables.CompositeDisposable
import java.io.IOException
import java.net.URLDecoder
import java.util.ArrayDeque
import java.util.Date
import java.util.TimeZone
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import retrofit2.Response

/**
 * Holds per-channel request state between calls, so one instance should serve one listening
 * session; the observers of its LiveData fields drive playback.
 */
class MusicServiceRequest(
    private val repository: AccuRadioRepository,
    private val songStatusHelper: SongStatusHelper,
    private val trackHistoryHelper: TrackHistoryHelper,
    val context: Context,
) {
    /**
     * Set by loadPlayList and reused by loadNextTrack to reload an empty queue, and by
     * trackHistory as the reported channel.
     */
    private var userChannelId: String? = null
    private var userId: String? = null
    /**
     * Track file checks go through their own Retrofit instance, separate from the injected
     * repository used for playlists, history and unpaid ads.
     */
    private val trackRepository: AccuRadioRepository = AccuRadioRepositoryImpl(
        AccuRadioRetrofit.getTrackRetrofitInstance()
    )
    private var firstArtist: String? = null

    /**
     * Queue consumed from the head by loadNextTrack; posted from background threads, so its value
     * can lag briefly behind a load.
     */
    val playList = MutableLiveData<ArrayDeque<Track>>()
    val trackResponse = VolatileLiveData<TrackCallResponse>()
    val adsResponse = VolatileLiveData<AdsModel>()
    /**
     * Starts at SUCCESS; while it still reads SUCCESS, a failed playlist load is treated as the
     * first attempt and retried.
     */
    val playListError = MutableLiveData(PlayListResponse.SUCCESS)

    private val compositeDisposable = CompositeDisposable()
    private val TAG = javaClass.name


////////////////////////// ads

    val adsWizzResponse = MutableLiveData<Pair<AdManager, Error>>()


    /**
     * Keys under which splitAdsQuery stores the alias, server host and ad duration.
     */
    private val alias_param = "alias"
    private val server_param = "server"
    private val duration_param = "duration"

    /**
     * Returns at once on a blank channel or user id, leaving the stored ids unchanged.
     */
    fun loadPlayList(id: String?, user_id: String?, first_artist: String? = null, index: Int? = null, brandParam: String?) {
        if (id.isNullOrBlank() || user_id.isNullOrBlank())
            return
        this.userChannelId = id
        this.userId = user_id
        this.firstArtist = first_artist

        GlobalScope.launch {
            try {
                val response = repository.getPlayList(id, user_id, first_artist, brandParam)
                if (response.isSuccessful) {
                    // A null body throws here, and the generic catch below then falls back to the
                    // five-stars request.
                    val playListQue = ArrayDeque(response.body()!!.toList())
                    // The song reported by SongStatusHelper is put back at the head, ahead of the
                    // fetched list.
                    val song = songStatusHelper.getSong()

                    song?.let {
                        playListQue.addFirst(it)
                    }

                    // Drops index minus one entries from the head: with index 3 the first two
                    // entries go and the third plays next; index 0 or 1 drops nothing, and
                    // removing past the end throws into the generic catch.
                    if ((index != null)) {
                        for (i in 1 until index) {
                            playListQue.removeFirst()
                        }
                    }

                    playList.postValue(playListQue)

                } else {
                    /**
                     * flags the first failed attempt of a channel request
                     */
                    if (playListError.value == PlayListResponse.SUCCESS) {

                        // The retry below passes no index, so the second attempt keeps the whole
                        // queue.
                        playListError.postValue(PlayListResponse.ERROR)

                        /**
                         * resubmit the request "loadPlayList" for the second attempt
                         */
                        loadPlayList(
                            id = id,
                            user_id = user_id,
                            first_artist = first_artist,
                            brandParam = brandParam
                        )

                    } else {
                        // A failure after the ERROR flag is already set ends the retries.
                        playListError.postValue(PlayListResponse.SECOND_TRY_ERROR)
                    }
                }
            } catch (e: IOException) {
                if (playListError.value == PlayListResponse.SUCCESS) {

                    playListError.postValue(PlayListResponse.ERROR)

                    /**
                     * resubmit the request "loadPlayList" for the second attempt
                     */
                    loadPlayList(
                        id = id,
                        user_id = user_id,
                        first_artist = first_artist,
                        brandParam = brandParam
                    )

                } else {
                    playListError.postValue(PlayListResponse.SECOND_TRY_ERROR)
                }
            } catch (e: Exception) {
                // Any other error asks the five-stars endpoint why the list failed, and the
                // outcome ends up in playListError.
                getFiveStarsPlayList(id = id, user_id = user_id, first_artist = first_artist)
            }
        }
    }

    /**
     * Only maps the response to an error state: a reason of not_enough_songs becomes
     * NOT_ENOUGH_RATES, and every other outcome, failed or thrown, becomes SECOND_TRY_ERROR.
     */
    private suspend fun getFiveStarsPlayList(id: String?, user_id: String?, first_artist: String? = null) {
        if (id.isNullOrBlank() || user_id.isNullOrBlank())
            return
        try {
            val response = repository.getPlayListFiveStars(id, user_id, first_artist)
            if (response.isSuccessful) {
                if (response.body()?.reason == "not_enough_songs") {
                    playListError.postValue(PlayListResponse.NOT_ENOUGH_RATES)
                } else {
                    playListError.postValue(PlayListResponse.SECOND_TRY_ERROR)
                }
            } else {
                playListError.postValue(PlayListResponse.SECOND_TRY_ERROR)
            }
        } catch (e: Exception) {
            playListError.postValue(PlayListResponse.SECOND_TRY_ERROR)
        }
    }

    /**
     * Clears the subscriptions held in compositeDisposable; coroutines already launched in
     * GlobalScope keep running.
     */
    fun clear() {
        compositeDisposable.clear()
    }

    /**
     * Retries pass the track that failed, so it is fetched again instead of taking a new entry
     * from the queue.
     */
    fun loadNextTrack(_currentTrack: Track? = null) {

        var currentTrack: Track? = null
        Log.d(TAG, "Next Track - current playlist size: ${playList.value?.size}")
        // An empty queue triggers a reload with the stored ids and posts no track; the playList
        // observer must call this again once the list arrives.
        if (playList.value.isNullOrEmpty()) {
            loadPlayList(userChannelId, userId, firstArtist, brandParam = null)
            return
        } else {
            currentTrack = _currentTrack ?: playList.value?.remove()
        }


        // Paid ads go to AdsWizz and every other ad to the unpaid-ad lookup; neither path checks a
        // music file.
        if (currentTrack != null && currentTrack.isAd) {
            if (currentTrack.ad_type == "paid")
                getAds(currentTrack)
            else
                getUnpaidAds(currentTrack)
            return
        }

        // The stream address is primary, then fn, then the .m4a suffix, with a fixed base used
        // when the track has no primary.
        val primary = currentTrack?.primary ?: "https://cdn.music.example/"
        val fn = currentTrack?.fn

        val url = primary + fn + ".m4a"

        if (url.isBlank()) {
            trackResponse.postValue(TrackCallResponse(TrackResponse.NEXT_TRACK, ""))
            return
        }

        GlobalScope.launch {
            try {
                val response = trackRepository.getTrack(url)
                // A successful check with a known track publishes the address together with the
                // track.
                if (response.isSuccessful && currentTrack != null) {
                    trackResponse.postValue(
                        TrackCallResponse(
                            TrackResponse.SUCCESS,
                            url,
                            currentTrack
                        )
                    )
                    return@launch
                }
                // The first failure posts REPEAT_REQUEST_OF_CURRENT_SONG and refetches the same
                // track; a failure while that value is still posted skips to the next track.
                if (trackResponse.value?.outcome != TrackResponse.REPEAT_REQUEST_OF_CURRENT_SONG) {
                    trackResponse.postValue(
                        TrackCallResponse(
                            TrackResponse.REPEAT_REQUEST_OF_CURRENT_SONG,
                            url
                        )
                    )
                    loadNextTrack(currentTrack)
                } else {
                    trackResponse.postValue(
                        TrackCallResponse(
                            TrackResponse.NEXT_TRACK,
                            ""
                        )
                    )
                }
            } catch (e: Exception) {
                // A thrown error follows the same single retry, but a second one reports
                // SECOND_TRY_ERROR on playListError instead of skipping.
                if (trackResponse.value?.outcome != TrackResponse.REPEAT_REQUEST_OF_CURRENT_SONG) {
                    trackResponse.postValue(
                        TrackCallResponse(
                            TrackResponse.REPEAT_REQUEST_OF_CURRENT_SONG,
                            url
                        )
                    )
                    loadNextTrack(currentTrack)
                } else {
                    playListError.postValue(PlayListResponse.SECOND_TRY_ERROR)
                }
            }
        }
    }

    /**
     * The AdsWizz result is posted to adsWizzResponse, not to trackResponse.
     */
    private fun getAds(track: Track) {
        // Without an ad query the ad is skipped and the next track is fetched.
        if (track.fn_as == null)
            return loadNextTrack()
        val queryKeys = splitAdsQuery(track.fn_as!!)
        var customParam = "$duration_param="
        // When the query carries no duration, 30000 is sent.
        customParam += queryKeys.getOrDefault(duration_param, "30000")
        try {
            AdswizzAdRequest.Builder()
                .withHttpProtocol(AdswizzAdRequest.HttpProtocol.HTTPS)
                .withServer(queryKeys.getOrDefault(server_param, ""))
                .withZones(setOf(AdswizzAdZone("YOUR_ADSWIZZ_ZONE_ID")))
                .withCompanionZones("YOUR_ADSWIZZ_COMPANION_ZONE_ID")
                .withCustomParameter(customParam)
                .build { adRequest: AdswizzAdRequest ->
                    val adRequestConnection = AdRequestConnection(adRequest)
                    // The callback runs when AdsWizz finishes, and the manager and error are
                    // posted together as one pair.
                    adRequestConnection.requestAds { adManager, error ->
                        adsWizzResponse.postValue(Pair(adManager, error))
                    }
                }
        } catch (e: Exception) {
            // Builder errors are only logged, so nothing is posted and the next track is not
            // requested.
            Log.e("test", e.toString())
        }
    }

    /**
     * Builds a map of the alias, the host and every key=value piece, where later pieces overwrite
     * earlier entries with the same key; for x//srv.com/alias/abc?k=v, alias is abc, server is
     * srv.com and k is v.
     */
    private fun splitAdsQuery(url: String): Map<String, String> {
        val query_pairs: MutableMap<String, String> = LinkedHashMap()
        val alias_param_index = url.indexOf(alias_param)
        // Skips the alias name and the one separator character after it.
        val alias_value_index = alias_param_index + alias_param.length + 1
        // Without a query the alias runs to the end of the url.
        val param_alias = url.substring(alias_value_index, url.indexOf("?").takeIf { it >= 0 } ?: url.length)
        query_pairs[alias_param] = param_alias

        val server_param_index = url.indexOf("//")
        val server_value_index = server_param_index + 2
        // The host runs from just after the first // to the end of the first occurrence of com.
        val param_value = url.substring(server_value_index, url.indexOf("com") + 3)
        query_pairs[server_param] = param_value

        val pairs = url.split("&")
        for (pair in pairs) {
            val idx = pair.indexOf("=")
            // A pair without "=" carries no value and is skipped.
            if (idx < 0) continue
            // Each piece is split at its first = only, so an = inside the value is kept in the
            // value.
            val key =
                URLDecoder.decode(pair.substring(0, idx), "UTF-8")
            val value = URLDecoder.decode(
                pair.substring(idx + 1),
                "UTF-8"
            )
            query_pairs[key] = value
        }
        return query_pairs
    }

    /**
     * function to register listening data when a track is played by the user.
     * @param track_id id of the song played by the user.
     * @param previous_track previous track played by the user.
     * @param duration duration reported for the current track.
     * @param prevTrackCount count relative to [previous_track]; the helper's value is used when null.
     */
    fun trackHistory(track_id: String, previous_track: Track? = null, duration: Int, prevTrackCount: Int?) {
        // No previous track means no PlayedModel, and the report carries only the current track.
        val playedModel: PlayedModel? = previous_track?.let {
            val trackIds: String =
                if(previous_track.isAd && previous_track.title == "adman")
                    // An adman ad is identified by the ad id stored in the helper, an unpaid ad by
                    // its oid prefixed with ar_, and anything else by its plain oid.
                    trackHistoryHelper.getPrevAdId() ?: ""
                else if(previous_track.isAd && previous_track.isUnpaid)
                    "ar_${previous_track._id?.oid}"
                else
                    previous_track._id?.oid ?: ""
            PlayedModel(
                trackHistoryHelper.getDuration(),
                trackIds,
                trackHistoryHelper.getListeningSession(),
                trackHistoryHelper.getEndingStatus().toString(),
                prevTrackCount ?: trackHistoryHelper.getPrevTrackCount(),
                if (previous_track.isAd) previous_track.ad_source else null,
                trackHistoryHelper.getUnPlayed(),
                trackHistoryHelper.getResumedDuration(),
                trackHistoryHelper.getPausedInterval()
            )
        }

        // Read before the coroutine starts, so a later loadPlayList does not change this report.
        val userId = this.userId ?: ""
        val timeZone = getTimeZone()
        // When the previous track ended because the channel changed, its play belongs to the
        // previous channel, so that channel is reported when known.
        val channelId: String = if(trackHistoryHelper.getEndingStatus() == TrackEndingStatus.chan)
            songStatusHelper.getPreviousChannel() ?: userChannelId ?: ""
        else
            userChannelId ?: ""

        GlobalScope.launch {
            try {
                Log.d(TAG, "Reporting trackHistory as: uid=${this@MusicServiceRequest.userId}, tid=$track_id, tz=$timeZone, coid=$channelId, td=$duration, played=${playedModel.toString()}")
                val response: Response<TrackHistoryResponse> =
                    repository.trackHistory(userId, track_id, timeZone, channelId, duration, playedModel)
                if (response.isSuccessful)
                    // The returned session id is stored for the next report; this report used the
                    // session read before the request.
                    trackHistoryHelper.setListeningSession(response.body()?.lsid)
            } catch (e: IOException) {
                Log.e(TAG, e.message.toString())
            } catch (e: Exception) {
                FirebaseCrashlytics.getInstance().log("trackHistory: ${e.message}")
            }
        }
    }

    private fun getTimeZone(): Int {
        val timeZone = TimeZone.getDefault()
        // The offset comes in milliseconds and is turned into minutes with its sign flipped: UTC+2
        // gives 120 minutes and is sent as -120.
        return timeZone.getOffset(Date().time) / 60000 * -1
    }

    private fun getPaidAds(track: Track) {
        if (track.fn_as == null)
            loadNextTrack()
        adsResponse.postValue(AdsModel(track.fn_as ?: "", track = track))
    }

    /**
     * A track without a file name is skipped by posting NEXT_TRACK with the track.
     */
    private fun getUnpaidAds(track: Track) {
        val fn = track.fn_ar
        if (fn.isNullOrBlank()) {
            trackResponse.postValue(TrackCallResponse(TrackResponse.NEXT_TRACK, "", track))
            return
        }
        GlobalScope.launch {
            try {
                // The file name is appended to a fixed base address.
                val response: Response<UnpaidAdsResponse> = repository.getUnpaidAds("https://www.music.example${fn}")
                // Success needs an ok status and a non-blank audio address.
                if (response.isSuccessful && response.body()?.status == "ok" && !response.body()?.creative?.audio.isNullOrBlank()) {
                    response.body()?.creative?.audio?.let {
                        // The track takes the creative's id, which trackHistory later reports with
                        // the ar_ prefix.
                        track._id = response.body()?.creative?._id
                        trackResponse.postValue(TrackCallResponse(TrackResponse.SUCCESS, it, track))
                    }
                    return@launch
                }
                // Same single retry as in loadNextTrack: the first failure posts the repeat marker
                // and asks again, a second one skips to the next track.
                if (trackResponse.value?.outcome != TrackResponse.REPEAT_REQUEST_OF_CURRENT_SONG) {
                    trackResponse.postValue(TrackCallResponse(TrackResponse.REPEAT_REQUEST_OF_CURRENT_SONG, fn))
                    getUnpaidAds(track)
                } else {
                    trackResponse.postValue(TrackCallResponse(TrackResponse.NEXT_TRACK, ""))
                }
            } catch (e: IOException) {
                // A network error stops playback with SECOND_TRY_ERROR instead of being retried.
                playListError.postValue(PlayListResponse.SECOND_TRY_ERROR)
            } catch (e: Exception) {
                FirebaseCrashlytics.getInstance().log("${e.message ?: ""}failed on unpaid ads: $fn")
                Log.e(TAG, e.message ?: "Something is wrong with unpaid ads")
                // The ad is skipped and the next track is fetched.
                loadNextTrack()
            }
        }
    }
}
