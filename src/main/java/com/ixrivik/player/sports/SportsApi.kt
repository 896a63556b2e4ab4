package com.ixrivik.player.sports

import retrofit2.http.GET

// ============================================================
// API Retrofit para deportes
// ============================================================

interface SportsApi {

    /**
     * Endpoint principal de deportes del día.
     */
    @GET("api/sports/today.json")
    suspend fun getSportsHome(): SportsResponse
}
