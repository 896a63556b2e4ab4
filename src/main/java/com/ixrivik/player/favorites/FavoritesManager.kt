/*
 * Persists favorite catalog items as one Gson-encoded JSON list in a private SharedPreferences
 * file. Each operation decodes the whole list, changes it in memory and, if anything changed,
 * writes the whole list back. Items match by a kind-prefixed id key rather than by equality, so
 * two copies of an item with different titles count as one favorite.
 */
package com.ixrivik.player.favorites

import android.content.Context
import android.content.SharedPreferences
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.ixrivik.player.models.Movie

/**
 * Gestor de favoritos usando SharedPreferences y Gson
 */
class FavoritesManager(context: Context) {
    
    private val preferences: SharedPreferences = context.applicationContext.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
    private val gson = Gson()
    
    companion object {
        private const val PREFERENCES_NAME = "ixrivik_favorites"
        private const val KEY_FAVORITES = "favorite_content"
    }
    
    /**
     * Obtiene la lista de favoritos
     */
    fun getFavorites(): List<Movie> {
        // A missing value, JSON that fails to parse, or JSON that decodes to null all read as an
        // empty list.
        val json = preferences.getString(KEY_FAVORITES, null) ?: return emptyList()
        return try {
            val type = object : TypeToken<List<Movie>>() {}.type
            gson.fromJson(json, type) ?: emptyList()
        } catch (e: Exception) {
            emptyList()
        }
    }
    
    /**
     * Verifica si un contenido es favorito
     */
    fun isFavorite(movie: Movie): Boolean {
        val targetKey = movie.createContentKey()
        return getFavorites().any { it.createContentKey() == targetKey }
    }
    
    /**
     * Agrega un contenido a favoritos
     */
    fun addFavorite(movie: Movie): Boolean {
        val favorites = getFavorites().toMutableList()
        val targetKey = movie.createContentKey()
        
        // Verificar si ya existe
        if (favorites.any { it.createContentKey() == targetKey }) {
            // Nothing is written when the key is already present.
            return false
        }
        
        favorites.add(movie)
        saveFavorites(favorites)
        return true
    }
    
    /**
     * Remueve un contenido de favoritos
     */
    fun removeFavorite(movie: Movie): Boolean {
        val favorites = getFavorites().toMutableList()
        val targetKey = movie.createContentKey()
        
        // Drops every entry with the key; storage is rewritten only when at least one matched.
        val removed = favorites.removeAll { it.createContentKey() == targetKey }
        if (removed) {
            saveFavorites(favorites)
        }
        return removed
    }
    
    /**
     * Alterna el estado de favorito
     */
    fun toggleFavorite(movie: Movie): Boolean {
        // Returns the new state, not whether storage changed.
        return if (isFavorite(movie)) {
            removeFavorite(movie)
            false
        } else {
            addFavorite(movie)
            true
        }
    }
    
    /**
     * Limpia todos los favoritos
     */
    fun clearFavorites() {
        preferences.edit().remove(KEY_FAVORITES).apply()
    }
    
    private fun saveFavorites(favorites: List<Movie>) {
        val json = gson.toJson(favorites)
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so the next getFavorites already sees this list.
        preferences.edit().putString(KEY_FAVORITES, json).apply()
    }
    
    private fun Movie.createContentKey(): String {
        // Series are tested first and keyed by seriesId. A live item with streamId 7 gives
        // "LIVE_7" and a film with the same id gives "VOD_7", so they do not collide.
        return when {
            isSeries -> "SERIES_$seriesId"
            isLive -> "LIVE_$streamId"
            else -> "VOD_$streamId"
        }
    }
}
