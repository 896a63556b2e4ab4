package com.ixrivik.player.network

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonDeserializer
import com.ixrivik.player.models.Movie
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object RetrofitClient {

    /**
     * Every service shares this one client and its connection pool. Connecting may take up to 15 s
     * and each read up to 60 s.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .build()

    // The server's lists carry no display title: it is worked out from name and title once read.
    private val gson: Gson = Gson().let { plain ->
        GsonBuilder()
            .registerTypeAdapter(Movie::class.java, JsonDeserializer { json, _, _ ->
                plain.fromJson(json, Movie::class.java).let { it.copy(displayTitle = Movie.titleOf(it.name, it.title)) }
            })
            .create()
    }

    private val services = mutableMapOf<String, ApiService>()

    /** One service per server; the base URL must end in "/". */
    @Synchronized
    fun getApiService(baseUrl: String): ApiService {
        return services.getOrPut(baseUrl) {
            Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(client)
                .addConverterFactory(GsonConverterFactory.create(gson))
                .build()
                .create(ApiService::class.java)
        }
    }
}
