/*
 * Declares the backend calls the app makes, covering accounts, channel browsing, favorites,
 * playlists, ads, ratings, bans, Triton sessions and listening history. Each call returns a
 * Retrofit Response whose status and body the caller inspects. The exception is
 * registerAdInventory, which returns nothing. Several calls return Response<Void>, which carries
 * no typed body.
 */
package com.telrator.accuradio.repository

import com.telrator.accuradio.model.BannedContentResponse
import com.telrator.accuradio.model.ChanelResponse
import com.telrator.accuradio.model.ChannelBrowserResponse
import com.telrator.accuradio.model.ChannelPointerResponse
import com.telrator.accuradio.model.DeepLinkResponse
import com.telrator.accuradio.model.FavoriteStatusResponse
import com.telrator.accuradio.model.FavoritesChannelResponse
import com.telrator.accuradio.model.GeneralResponse
import com.telrator.accuradio.model.GenreListResponse
import com.telrator.accuradio.model.GenresResponse
import com.telrator.accuradio.model.GetRatingResponse
import com.telrator.accuradio.model.HistoryResponse
import com.telrator.accuradio.model.HomeResponse
import com.telrator.accuradio.model.LoginResponse
import com.telrator.accuradio.model.OriginalChannelResponse
import com.telrator.accuradio.model.PlayedModel
import com.telrator.accuradio.model.RegistrationRequest
import com.telrator.accuradio.model.RegistrationResponse
import com.telrator.accuradio.model.RelatedChannelsResponse
import com.telrator.accuradio.model.SetRatingResponse
import com.telrator.accuradio.model.Track
import com.telrator.accuradio.model.TrackHistoryResponse
import com.telrator.accuradio.model.UnpaidAdsResponse

import java.util.ArrayList

import retrofit2.Response

/**
 * Backend operations for the app. Every call suspends, so it has to run inside a coroutine. Callers
 * must handle a response with a non-success status code.
 */
interface AccuRadioRepository {

    suspend fun getToken(): Response<String>

    suspend fun login(email: String, password: String): Response<LoginResponse>

    suspend fun changePasswordEmail(email: String): Response<GeneralResponse>

    /**
     * fb_email may be null, but fb_id must always be given.
     */
    suspend fun facebookLogin(fb_id: String, fb_email: String?): Response<LoginResponse>

    suspend fun registration(data: RegistrationRequest): Response<RegistrationResponse>

    /**
     * A null search_key is accepted.
     */
    suspend fun getChannels(search_key: String?): Response<ArrayList<ChanelResponse>>

    /**
     * Takes a path rather than a search term, unlike getChannels.
     */
    suspend fun searchChannels(path: String): Response<ChannelBrowserResponse>

    suspend fun getHomeChannels(user_id: String): Response<HomeResponse>

    suspend fun getHistory(user_id: String): Response<HistoryResponse>

    suspend fun getOriginalChannelId(channel_id: String): Response<OriginalChannelResponse>

    /**
     * All three lookup values are nullable, so a caller can supply any subset of channel id, name
     * and user id.
     */
    suspend fun getChannelPointer(
        channel_id: String?,
        name: String?,
        user_id: String?
    ): Response<ChannelPointerResponse>

    suspend fun getFavorites(user_id: String): Response<FavoritesChannelResponse>

    suspend fun getRelatedChannels(user_id: String): Response<RelatedChannelsResponse>

    suspend fun getGenres(): Response<GenresResponse>

    suspend fun getGenresList(): Response<GenreListResponse>

    suspend fun deleteChannel(id: String, user_id: String): Response<GeneralResponse>

    suspend fun getFavoriteStatus(user_id: String, channel: String): Response<FavoriteStatusResponse>

    suspend fun addFavorite(user_id: String, channel: String): Response<GeneralResponse>

    suspend fun removeFavorite(user_id: String, channel: String): Response<GeneralResponse>

    /**
     * first_artist and brandParam default to null, so callers can pass just id and user_id.
     */
    suspend fun getPlayList(
        id: String,
        user_id: String,
        first_artist: String? = null,
        brandParam: String? = null
    ): Response<ArrayList<Track>>

    /**
     * Takes the same leading arguments as getPlayList but has no brandParam, and it returns a
     * GeneralResponse instead of a track list.
     */
    suspend fun getPlayListFiveStars(
        id: String,
        user_id: String,
        first_artist: String? = null
    ): Response<GeneralResponse>

    /**
     * All five values are Strings, including the paid flag and the fill state. With no return
     * value, the caller cannot inspect the outcome.
     */
    suspend fun registerAdInventory(
        source: String, isPaidString: String, coid: String, position: String, filled: String
    )

    /**
     * It takes a complete URL rather than separate query values.
     */
    suspend fun getUnpaidAds(
        url: String
    ): Response<UnpaidAdsResponse>

    /**
     * Takes a full URL and yields a Response<Void>, so only the status and headers reach the
     * caller.
     */
    suspend fun getTrack(url: String): Response<Void>

    suspend fun getRate(user_id: String, t_id: String): Response<GetRatingResponse>

    /**
     * rate is a plain Int, and the interface sets no range on it.
     */
    suspend fun setRate(
        user_id: String, t_id: String, rate: Int
    ): Response<SetRatingResponse>

    /**
     * banTrack and banArtist take the same three ids in the same order, and neither returns a
     * body.
     */
    suspend fun banTrack(user_id: String, track_id: String, channel_id: String): Response<Void>

    suspend fun banArtist(user_id: String, track_id: String, channel_id: String): Response<Void>

    /**
     * type is a plain String shared with unbanContent, which adds a track_id to lift a ban.
     */
    suspend fun getBannedContent(
        channel_id: String, type: String, user_id: String
    ): Response<BannedContentResponse>

    suspend fun unbanContent(
        channel_id: String, type: String, user_id: String, track_id: String
    ): Response<GeneralResponse>

    /**
     * Returns the raw body as a String rather than as a parsed model.
     */
    suspend fun startTritonSession(sid: String): Response<String>

    suspend fun pingTritonSession(session_id: String): Response<Void>

    suspend fun getDeepLinkInformation(path: String): Response<DeepLinkResponse>

    /**
     * played is nullable, while the offset and the duration are plain Ints.
     */
    suspend fun trackHistory(
        user_id: String,
        track_id: String,
        userTzOffset: Int,
        channel_pointer_id: String,
        track_duration: Int,
        played: PlayedModel?
    ): Response<TrackHistoryResponse>
}
