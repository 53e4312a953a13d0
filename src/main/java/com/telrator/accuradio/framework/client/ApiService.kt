/*
 * Declares the HTTP endpoints as suspend functions, most returning a retrofit2 Response so callers
 * check status and body after awaiting. Form posts use @FormUrlEncoded with @Field, lookups use
 * @GET with @Query or @Path, and getTrack and getUnpaidAds take a full @Url. Fixed values such as
 * site, ando and category are defaults in the signatures, so callers pass only what varies.
 * Retrofit leaves out null @Query and @Field values, which makes the nullable parameters optional.
 */
package com.telrator.accuradio.framework.client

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
import com.telrator.accuradio.model.RegistrationResponse
import com.telrator.accuradio.model.RelatedChannelsResponse
import com.telrator.accuradio.model.SetRatingResponse
import com.telrator.accuradio.model.Track
import com.telrator.accuradio.model.TrackHistoryResponse
import com.telrator.accuradio.model.UnpaidAdsResponse

import java.util.ArrayList

import retrofit2.Response
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.Url

/**
 * No base URL in AccuRadioRetrofit has a path, so relative paths like listener/rating/ and rooted
 * ones like /listener/dj-csrf/ resolve to the same host root.
 */
interface ApiService {

    @GET("/listener/dj-csrf/")
    suspend fun getToken(): Response<String>

    /**
     * site defaults to mobile; a null password drops the field from the form instead of sending an
     * empty value.
     */
    @FormUrlEncoded
    @POST("/listener/dj-login/2014/")
    suspend fun login(
        @Field("email") email: String,
        @Field("password") password: String?,
        @Field("site") site: String = "mobile"
    ):Response<LoginResponse>

    /**
     * Every field but email is nullable, so any left null is absent from the posted form.
     */
    @FormUrlEncoded
    @POST("listener/dj-register/2014/")
    suspend fun registration(
        @Field("email") email: String,
        @Field("password") password: String?,
        @Field("password_verify") password_verify: String?,
        @Field("zipcode") zipcode: String?,
        @Field("birth_year") birth_year: String?,
        @Field("birth_month") birth_month: String?,
        @Field("birth_day") birth_day: String?,
        @Field("gender") gender: String?,
        @Field("site") site:String = "mobile"
    ):Response<RegistrationResponse>

    /**
     * Returns the same LoginResponse shape as login, keyed by fb_id instead of a password.
     */
    @FormUrlEncoded
    @POST("listener/fb-login-mobile/")
    suspend fun facebookLogin(
        @Field("fb_id") fb_id: String,
        @Field("fb_email") fb_email: String?,
        @Field("site") site:String = "mobile"
    ):Response<LoginResponse>

    /**
     * Reads with u and t as query parameters; setRate posts the same keys as form fields, plus v
     * for the value.
     */
    @GET("listener/rating/")
    suspend fun getRate(
        @Query("u") user_id:String,
        @Query("t") t_id:String
    ):Response<GetRatingResponse>

    @FormUrlEncoded
    @POST("listener/rating/")
    suspend fun setRate(
        @Field("u") user_id:String,
        @Field("t") t_id:String,
        @Field("v") rate:Int
    ):Response<SetRatingResponse>

    /**
     * Shares its path with getPlayListFiveStars but parses the body as a bare JSON array of Track
     * and sends brandparam instead of intro; a null fa or brandparam is left off the URL.
     */
    @GET("/playlist/json/{id}/")
    suspend fun getPlayList(
        @Path("id") id:String,
        @Query("ando") ando: String = "23700",
        @Query("u") user_id:String,
        @Query("fa") first_artist:String?,
        @Query("brandparam") brandparam: String?
    ):Response<ArrayList<Track>>

    @GET("/c/m/json/channel/")
    suspend fun getHistory(
        @Query("u") user_id:String
    ):Response<HistoryResponse>

    @GET("/c/m/json/android-home/")
    suspend fun getHomeChannels(
        @Query("u") user_id:String
    ):Response<HomeResponse>

    @GET("/c/m/json/related_channels/")
    suspend fun getRelatedChannels(
        @Query("u") user_id:String
    ):Response<RelatedChannelsResponse>

    /**
     * Same path as getPlayList, but the body is read as GeneralResponse and intro, default false,
     * replaces brandparam.
     */
    @GET("/playlist/json/{id}/")
    suspend fun getPlayListFiveStars(
        @Path("id") id:String,
        @Query("ando") ando: String = "23700",
        @Query("u") user_id:String,
        @Query("fa") first_artist:String?,
        @Query("intro") intro: Boolean? = false
    ):Response<GeneralResponse>

    @GET
    suspend fun getTrack(@Url url:String):Response<Void>

    @GET
    suspend fun getUnpaidAds(@Url path: String):Response<UnpaidAdsResponse>

    @GET("c/m/json/favorites/status/")
    suspend fun getFavoriteStatus(
        @Query("u") user_id:String,
        @Query("c") channel:String
    ):Response<FavoriteStatusResponse>

    @GET("/c/m/json/favorites/")
    suspend fun getFavorites(
        @Query("u") user_id:String
    ):Response<FavoritesChannelResponse>

    @GET("/c/m/json/featured")
    suspend fun getGenres():Response<GenresResponse>

    /**
     * Expects a top-level JSON array; a null k is omitted, so the search goes out with no key.
     */
    @GET("/c/m/json/channel_search/")
    suspend fun getChannels(@Query("k")search_key:String?):Response<ArrayList<ChanelResponse>>

    @GET("/c/m/json/browser/")
    suspend fun getGenresList(
        @Query("category")category:String = "fb",
        @Query("image")image:String = "true"
    ):Response<GenreListResponse>

    @GET("/c/m/json/deep_link/")
    suspend fun getDeepLinkInformation(@Query("path")path:String):Response<DeepLinkResponse>

    @GET("/c/m/json/channel/{id}/")
    suspend fun getOriginalChannel(@Path("id")id:String):Response<OriginalChannelResponse>

    /**
     * Response<String> arrives as raw text through getTritonRetrofitInstance's scalars converter;
     * dev defaults to Android.
     */
    @GET("/lt")
    suspend fun startTritonSession(@Query("sid") sid:String,
                                   @Query("cb")cb:Int,
                                   @Query("dev")dev:String = "Android"):Response<String>

    /**
     * Sends the session id under guid, whereas startTritonSession uses sid.
     */
    @GET("/lt")
    suspend fun pingTritonSession(@Query("guid") session_id:String,
                                  @Query("cb")cb:Int):Response<Void>

    @GET("c/m/json/browser/{path}/")
    suspend fun searchChannels(@Path("path")path:String):Response<ChannelBrowserResponse>

    /**
     * removeFavorite and addFavorite post the same u and c fields and differ only in the path
     * segment.
     */
    @FormUrlEncoded
    @POST("c/m/json/favorites/remove/")
    suspend fun removeFavorite(
        @Field("u")user_id:String,
        @Field("c")channel:String
    ):Response<GeneralResponse>

    @FormUrlEncoded
    @POST("c/m/json/favorites/add/")
    suspend fun addFavorite(
        @Field("u")user_id:String,
        @Field("c")channel:String
    ):Response<GeneralResponse>

    /**
     * userTzOffset and td are sent as Int, played as a String, and the channel pointer id goes
     * under c.
     */
    @FormUrlEncoded
    @POST("/listener/track-history/")
    suspend fun trackHistory(
        @Field("u")user_id:String,
        @Field("t")track_id:String,
        @Field("userTzOffset") userTzOffset:Int,
        @Field("c") channel_pointer_id:String,
        @Field("td") track_duration: Int,
        @Field("played") played: String
    ):Response<TrackHistoryResponse>

    /**
     * Declares no return type, so it returns Unit and the caller gets no Response to inspect.
     */
    @GET("/c/m/json/ad/inventory/")
    suspend fun registerAdInventory(
        @Query("source") source:String,
        @Query("paid") isPaidString: String,
        @Query("coid") coid:String,
        @Query("position") position:String,
        @Query("filled") filled:String,
        @Query("andoid")andoid:String = "23700",
        @Query("intro") intro:Boolean = false,
        @Query("a2xfilled")a2xfilled:String = "false"
        )

    /**
     * Sends the track id as field o, while banArtist sends it as t; the channel id fills the {id}
     * segment.
     */
    @FormUrlEncoded
    @POST("c/m/json/channel/{id}/remove_track/")
    suspend fun banTrack(
        @Field("u") user_id:String,
        @Field("o") track_id:String,
        @Path("id") channel_id:String
    ):Response<Void>

    @FormUrlEncoded
    @POST("c/m/json/channel/{id}/remove_artist/")
    suspend fun banArtist(
        @Field("u") user_id:String,
        @Field("t") track_id:String,
        @Path("id") channel_id:String
    ):Response<Void>

    /**
     * With f defaulting to removed_artists and d to 1, a caller passing only ids fetches that
     * field.
     */
    @GET("/c/m/json/channel/{id}/get_field/")
    suspend fun getBannedContent(
        @Path("id") channel_id:String,
        @Query("f")type:String = "removed_artists",
        @Query("u") user_id:String,
        @Query("d") d:Int = 1
    ):Response<BannedContentResponse>

    /**
     * type becomes a path segment, so the caller's string picks the endpoint under the channel.
     */
    @FormUrlEncoded
    @POST("/c/m/json/channel/{id}/{type}/")
    suspend fun unbanContent(
        @Path("id") channel_id:String,
        @Path("type")type:String,
        @Field("u") user_id:String,
        @Field("o") track_id:String,
    ):Response<GeneralResponse>

    @FormUrlEncoded
    @POST("c/m/json/channel/{id}/mdelete_channel/")
    suspend fun deleteChannel(
        @Path("id")id:String,
        @Field("u") user_id:String,
    ):Response<GeneralResponse>

    /**
     * POSTs to the same path that getHistory GETs; all three fields are nullable and any null one
     * is omitted.
     */
    @FormUrlEncoded
    @POST("/c/m/json/channel/")
    suspend fun getChannelPointer(
        @Field("o") channel_id:String?,
        @Field("name") name:String?,
        @Field("u") user_id:String?
    ):Response<ChannelPointerResponse>

    /**
     * Posts only email and site; no password is sent.
     */
    @FormUrlEncoded
    @POST("/listener/dj-nopassword/2014/")
    suspend fun changePasswordEmail(
        @Field("email")email:String,
        @Field("site")site:String = "mobile"
    ):Response<GeneralResponse>
}
