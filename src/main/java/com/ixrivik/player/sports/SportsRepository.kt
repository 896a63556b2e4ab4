/*
 * Fetches the sports home payload over HTTP through a Retrofit interface and reduces it to a
 * Success or an Error result. One lazily created shared instance owns the OkHttp client, the
 * lenient Gson and the API proxy, so every caller reuses the same timeouts and connection pool. A
 * response counts as usable only when both its enabled and success flags are true.
 */
package com.ixrivik.player.sports

import android.util.Log
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CancellationException
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class SportsRepository private constructor() {

    sealed class LoadResult {
        data class Success(
            val response: SportsResponse
        ) : LoadResult()

        data class Error(
            val message: String,
            val exception: Throwable? = null
        ) : LoadResult()
    }

    /**
     * Each per-phase timeout is bounded by the 10-second call timeout, which limits the whole
     * request from connect through reading the body.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(6, TimeUnit.SECONDS)
        .readTimeout(8, TimeUnit.SECONDS)
        .writeTimeout(6, TimeUnit.SECONDS)
        .callTimeout(10, TimeUnit.SECONDS)
        .build()

    /**
     * Lenient parsing accepts some malformed JSON, such as unquoted names, instead of failing the
     * parse.
     */
    private val gson: Gson = GsonBuilder()
        .setLenient()
        .create()

    private val api = Retrofit.Builder()
        .baseUrl(BASE_URL)
        .client(client)
        .addConverterFactory(GsonConverterFactory.create(gson))
        .build()
        .create(SportsApi::class.java)

    suspend fun loadHomeSports(): LoadResult {
        // Every failure, including timeouts and parse errors, becomes an Error result, so callers
        // never see a thrown exception from this call; only a cancellation passes through.
        return try {
            val response = api.getSportsHome()

            // Enabled is checked before success, so a disabled backend reports disabled even when
            // success is also false.
            if (!response.enabled) {
                Log.w(TAG, "Sports deshabilitado por backend")
                return LoadResult.Error("Sports deshabilitado")
            }

            if (!response.success) {
                Log.w(TAG, "Sports backend respondió success=false")
                return LoadResult.Error("Respuesta deportiva no disponible")
            }

            Log.d(
                TAG,
                "Sports cargado | " +
                        "featured=${response.featured.size} | " +
                        "live=${response.live.size} | " +
                        "today=${response.today.size} | " +
                        "upcoming=${response.upcoming.size} | " +
                        "results=${response.results.size}"
            )

            LoadResult.Success(response)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Log.w(TAG, "No se pudo cargar Deportes Hoy", e)
            LoadResult.Error(
                message = "No se pudo cargar Deportes Hoy",
                exception = e
            )
        }
    }

    companion object {
        private const val TAG = "IXRIVIK_SPORTS"
        private const val BASE_URL = "https://sports-backend.example/"

        @Volatile
        private var instance: SportsRepository? = null

        fun getInstance(): SportsRepository {
            // Double-checked locking: the volatile read skips the lock once an instance is set,
            // and the second check inside the lock stops two threads from each building a
            // repository.
            return instance ?: synchronized(this) {
                instance ?: SportsRepository().also { instance = it }
            }
        }
    }
}
