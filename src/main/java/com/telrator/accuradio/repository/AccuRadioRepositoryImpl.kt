/*
 * Implements the repository by delegating each call to an ApiService, mostly passing arguments
 * straight through and returning the client's Response untouched. A few calls reshape their input.
 * registration splits the request object into separate fields, and getOriginalChannelId maps to a
 * differently named client call. The Triton session calls add a random cb value, and trackHistory
 * turns its PlayedModel into a JSON string before sending it. No state is kept between calls apart
 * from the injected client.
 */
package com.telrator.accuradio.repository

import android.util.Log

import com.google.gson.Gson
import com.telrator.accuradio.framework.client.ApiService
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

import kotlin.random.Random

import retrofit2.Response

/**
 * Forwards each repository call to ApiService. Exceptions thrown by the client are not caught here
 * and reach the caller.
 */
class AccuRadioRepositoryImpl(
    private val client: ApiService
) : AccuRadioRepository {

    /**
     * Nothing is cached, so each call asks the client for a fresh token response.
     */
    override suspend fun getToken(): Response<String> {
        return client.getToken()
    }

    /**
     * The email and password go to the client exactly as given.
     */
    override suspend fun login(email: String, password: String): Response<LoginResponse> {
        return client.login(email, password)
    }

    override suspend fun changePasswordEmail(email: String): Response<GeneralResponse> {
        return client.changePasswordEmail(email)
    }

    /**
     * A null fb_email is forwarded as null.
     */
    override suspend fun facebookLogin(fb_id: String, fb_email: String?): Response<LoginResponse> {
        return client.facebookLogin(fb_id, fb_email)
    }

    /**
     * Unpacks the request into eight separate values in the order the client method takes them. No
     * check is made here, for example that password and password_verify match.
     */
    override suspend fun registration(data: RegistrationRequest): Response<RegistrationResponse> {
        return client.registration(
            data.email,
            data.password,
            data.password_verify,
            data.zipcode,
            data.birth_year,
            data.birth_month,
            data.birth_day,
            data.gender
        )
    }

    /**
     * A null search_key is passed on unchanged.
     */
    override suspend fun getChannels(search_key: String?): Response<ArrayList<ChanelResponse>> {
        return client.getChannels(search_key)
    }

    override suspend fun searchChannels(path: String): Response<ChannelBrowserResponse> {
        return client.searchChannels(path)
    }

    override suspend fun getHomeChannels(user_id: String): Response<HomeResponse> {
        return client.getHomeChannels(user_id)
    }

    override suspend fun getHistory(user_id: String): Response<HistoryResponse> {
        return client.getHistory(user_id)
    }

    /**
     * The interface name ends in Id while the client method is getOriginalChannel; the channel id
     * is passed unchanged.
     */
    override suspend fun getOriginalChannelId(channel_id: String): Response<OriginalChannelResponse> {
        return client.getOriginalChannel(channel_id)
    }

    override suspend fun getChannelPointer(
        channel_id: String?,
        name: String?,
        user_id: String?
    ): Response<ChannelPointerResponse> {
        // Nulls in any of the three values are forwarded as they are.
        return client.getChannelPointer(channel_id, name, user_id)
    }

    /**
     * getFavorites and getRelatedChannels both take only the user id.
     */
    override suspend fun getFavorites(user_id: String): Response<FavoritesChannelResponse> {
        return client.getFavorites(user_id)
    }

    override suspend fun getRelatedChannels(user_id: String): Response<RelatedChannelsResponse> {
        return client.getRelatedChannels(user_id)
    }

    /**
     * getGenres and getGenresList take no arguments and map to two separate client calls.
     */
    override suspend fun getGenres(): Response<GenresResponse> {
        return client.getGenres()
    }

    override suspend fun getGenresList(): Response<GenreListResponse> {
        return client.getGenresList()
    }

    /**
     * The id comes first and user_id second, the same order the client method uses.
     */
    override suspend fun deleteChannel(id: String, user_id: String): Response<GeneralResponse> {
        return client.deleteChannel(id, user_id)
    }

    override suspend fun getFavoriteStatus(
        user_id: String,
        channel: String
    ): Response<FavoriteStatusResponse> {
        return client.getFavoriteStatus(user_id, channel)
    }

    /**
     * addFavorite and removeFavorite take the same user and channel pair, and getFavoriteStatus
     * reads the current state for that pair.
     */
    override suspend fun addFavorite(user_id: String, channel: String): Response<GeneralResponse> {
        return client.addFavorite(user_id, channel)
    }

    override suspend fun removeFavorite(
        user_id: String,
        channel: String
    ): Response<GeneralResponse> {
        return client.removeFavorite(user_id, channel)
    }

    override suspend fun getPlayList(
        id: String,
        user_id: String,
        first_artist: String?,
        brandParam: String?
    ): Response<ArrayList<Track>> {
        // Null first_artist and brandParam are passed through unchanged, and Retrofit leaves them out.
        return client.getPlayList(
            id = id,
            user_id = user_id,
            first_artist = first_artist,
            brandparam = brandParam
        )
    }

    /**
     * Unlike getPlayList, no brandparam is sent here.
     */
    override suspend fun getPlayListFiveStars(
        id: String,
        user_id: String,
        first_artist: String?
    ): Response<GeneralResponse> {
        return client.getPlayListFiveStars(
            id = id,
            user_id = user_id,
            first_artist = first_artist
        )
    }

    /**
     * Whatever the client call returns is not passed on, so the caller gets Unit and never sees
     * the response status. Only a thrown exception reaches the caller.
     */
    override suspend fun registerAdInventory(
        source: String,
        isPaidString: String,
        coid: String,
        position: String,
        filled: String
    ) {
        client.registerAdInventory(
            source = source,
            isPaidString = isPaidString,
            coid = coid,
            position = position,
            filled = filled
        )
    }

    /**
     * The URL is forwarded exactly as the caller built it, with no query values added here.
     */
    override suspend fun getUnpaidAds(url: String): Response<UnpaidAdsResponse> {
        return client.getUnpaidAds(url)
    }

    /**
     * The url is forwarded as given.
     */
    override suspend fun getTrack(url: String): Response<Void> {
        return client.getTrack(url)
    }

    override suspend fun getRate(user_id: String, t_id: String): Response<GetRatingResponse> {
        // Both ids are Strings, so the named arguments keep them from being swapped.
        return client.getRate(user_id = user_id, t_id = t_id)
    }

    override suspend fun setRate(
        user_id: String, t_id: String, rate: Int
    ): Response<SetRatingResponse> {
        // The rating is passed unchanged; no range check is done here.
        return client.setRate(user_id = user_id, t_id = t_id, rate = rate)
    }

    override suspend fun banTrack(
        user_id: String, track_id: String, channel_id: String
    ): Response<Void> {
        return client.banTrack(user_id = user_id, track_id = track_id, channel_id = channel_id)
    }

    override suspend fun banArtist(
        user_id: String, track_id: String, channel_id: String
    ): Response<Void> {
        // Takes the same three ids as banTrack; only the client endpoint differs.
        return client.banArtist(user_id = user_id, track_id = track_id, channel_id = channel_id)
    }

    override suspend fun getBannedContent(
        channel_id: String, type: String, user_id: String
    ): Response<BannedContentResponse> {
        return client.getBannedContent(
            channel_id = channel_id, type = type, user_id = user_id
        )
    }

    override suspend fun unbanContent(
        channel_id: String, type: String, user_id: String, track_id: String
    ): Response<GeneralResponse> {
        // track_id is the only argument unbanContent adds over getBannedContent.
        return client.unbanContent(
            channel_id = channel_id, type = type, user_id = user_id, track_id = track_id
        )
    }

    override suspend fun startTritonSession(sid: String): Response<String> {
        // A new random integer is sent on every call. Random.nextInt() covers the whole Int range,
        // so cb can be negative, for example -1834201.
        return client.startTritonSession(sid = sid, cb = Random.nextInt())
    }

    override suspend fun pingTritonSession(session_id: String): Response<Void> {
        // The ping gets its own random cb, independent of the one sent when the session
        // started.
        return client.pingTritonSession(session_id = session_id, cb = Random.nextInt())
    }

    override suspend fun getDeepLinkInformation(path: String): Response<DeepLinkResponse> {
        // The deep link path is forwarded untouched.
        return client.getDeepLinkInformation(path)
    }

    override suspend fun trackHistory(
        user_id: String,
        track_id: String,
        userTzOffset: Int,
        channel_pointer_id: String,
        track_duration: Int,
        played: PlayedModel?
    ): Response<TrackHistoryResponse> {
        // A missing timeline is sent as the empty JSON object "{}" rather than null, so the client
        // always receives a JSON string. A new Gson instance is created on each call, and for a
        // non-null played the string is Gson's default serialization of its fields.
        val jsonTimeLine = if (played != null) Gson().toJson(played) else "{}"
        // Each outgoing value is logged at debug level, one Log.d per value, with the class name
        // plus a suffix as the tag.
        Log.d("${javaClass.name} played", jsonTimeLine)
        Log.d("${javaClass.name} t", track_id)
        Log.d("${javaClass.name} coid", channel_pointer_id)
        Log.d("${javaClass.name} userTzOffset", userTzOffset.toString())
        Log.d("${javaClass.name} u", user_id)
        Log.d("${javaClass.name} td", track_duration.toString())

        // userTzOffset and the track duration are sent as plain Ints with no unit conversion.
        return client.trackHistory(
            track_id = track_id,
            user_id = user_id,
            userTzOffset = userTzOffset,
            channel_pointer_id = channel_pointer_id,
            track_duration = track_duration,
            played = jsonTimeLine
        )
    }
}
