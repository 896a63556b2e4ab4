/*
 * Declares the Retrofit GET requests to player_api.php. Each is a suspend call that sends the
 * username and password as query parameters and returns a Response wrapper. An HTTP error status
 * therefore comes back as an unsuccessful Response, while a network failure throws. The action
 * fixed in each path picks the list, and RetrofitClient supplies the base URL and the Gson
 * converter that fills in display titles.
 */
package com.ixrivik.player.network

import com.ixrivik.player.models.Category
import com.ixrivik.player.models.LoginResponse
import com.ixrivik.player.models.Movie
import com.ixrivik.player.models.series.SeriesInfo
import retrofit2.Response
import retrofit2.http.GET
import retrofit2.http.Query

/** The Xtream-style player_api.php: account info without an action, the lists with one. */
interface ApiService {

    /**
     * A null deviceUuid leaves device_id out of the query, because Retrofit skips null query
     * values.
     */
    @GET("player_api.php")
    suspend fun loginUser(
        @Query("username") username: String,
        @Query("password") password: String,
        @Query("device_id") deviceUuid: String? = null
    ): Response<LoginResponse>

    @GET("player_api.php?action=get_live_categories")
    suspend fun getLiveCategories(
        @Query("username") username: String,
        @Query("password") password: String
    ): Response<List<Category>>

    @GET("player_api.php?action=get_vod_categories")
    suspend fun getVodCategories(
        @Query("username") username: String,
        @Query("password") password: String
    ): Response<List<Category>>

    @GET("player_api.php?action=get_series_categories")
    suspend fun getSeriesCategories(
        @Query("username") username: String,
        @Query("password") password: String
    ): Response<List<Category>>

    @GET("player_api.php?action=get_live_streams")
    suspend fun getLiveStreams(
        @Query("username") username: String,
        @Query("password") password: String,
        @Query("device_id") deviceId: String? = null
    ): Response<List<Movie>>

    /**
     * The query is the same as in getLiveStreams; only the action differs, giving movies instead
     * of channels.
     */
    @GET("player_api.php?action=get_vod_streams")
    suspend fun getVodStreams(
        @Query("username") username: String,
        @Query("password") password: String,
        @Query("device_id") deviceId: String? = null
    ): Response<List<Movie>>

    @GET("player_api.php?action=get_series")
    suspend fun getSeries(
        @Query("username") username: String,
        @Query("password") password: String
    ): Response<List<Movie>>

    /**
     * The episodes map comes back keyed by the season number as a string, one list per season.
     */
    @GET("player_api.php?action=get_series_info")
    suspend fun getSeriesInfo(
        @Query("username") username: String,
        @Query("password") password: String,
        @Query("series_id") seriesId: Int
    ): Response<SeriesInfo>
}
