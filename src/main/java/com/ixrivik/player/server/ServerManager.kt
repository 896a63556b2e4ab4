/*
 * Chooses the base URL for requests from a fixed server list and remembers which one last worked.
 * getServer tries the in-memory active server, then the one saved in shared preferences, then the
 * first list entry, and every URL it returns ends in a slash; getFailoverOrder builds on it.
 */
package com.ixrivik.player.server

import android.content.Context
import android.util.Log

object ServerManager {

    private const val TAG = "IXRIVIK_SERVER"
    private const val PREFS_NAME = "ixrivik_server_preferences"
    private const val KEY_LAST_WORKING_SERVER = "last_working_server"

    /**
     * Must be non-empty, since getServer falls back to first(); entries are matched against
     * slash-ended URLs.
     */
    val servers = listOf(
        "http://stream-host.example/"
    )

    @Volatile
    private var activeServer: String? = null

    fun getServer(context: Context): String {
        activeServer?.let {
            return normalizeUrl(it)
        }

        val savedServer = getLastWorkingServer(context)

        // A saved URL that is no longer in the list is ignored and replaced by the first entry.
        if (savedServer != null && servers.contains(savedServer)) {
            activeServer = savedServer
            Log.d(TAG, "Servidor recuperado: $savedServer")
            return normalizeUrl(savedServer)
        }

        val firstServer = servers.first()
        activeServer = firstServer

        Log.d(TAG, "Usando servidor principal: $firstServer")

        return normalizeUrl(firstServer)
    }

    fun setWorkingServer(context: Context, serverUrl: String) {
        val normalizedServerUrl = normalizeUrl(serverUrl)

        // Normalizing first lets a URL without its trailing slash still match its list entry.
        if (!servers.contains(normalizedServerUrl)) {
            Log.w(TAG, "Se intentó guardar un servidor no configurado: $normalizedServerUrl")
            return
        }

        activeServer = normalizedServerUrl

        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_LAST_WORKING_SERVER, normalizedServerUrl)
            .apply()

        Log.d(TAG, "Servidor activo guardado: $normalizedServerUrl")
    }

    private fun getLastWorkingServer(context: Context): String? {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getString(KEY_LAST_WORKING_SERVER, null)
            ?.let { normalizeUrl(it) }
    }

    /**
     * Arma el orden de intentos para peticiones.
     * Primero va el servidor activo actual.
     * Luego van los demás de la lista.
     */
    fun getFailoverOrder(context: Context): List<String> {
        val preferredServer = getServer(context)
        val orderedServers = mutableListOf<String>()

        orderedServers.add(preferredServer)

        // Example: with one configured server the result is just that URL; otherwise the others
        // follow in list order, never repeating the preferred one.
        servers.forEach { server ->
            val normalizedServer = normalizeUrl(server)

            if (normalizedServer != preferredServer) {
                orderedServers.add(normalizedServer)
            }
        }

        return orderedServers
    }

    /**
     * Changes memory only, unlike setWorkingServer, so the choice is lost when the process
     * restarts; unlisted URLs are ignored.
     */
    fun setActiveServer(serverUrl: String) {
        val normalizedServerUrl = normalizeUrl(serverUrl)

        if (servers.contains(normalizedServerUrl)) {
            activeServer = normalizedServerUrl
            Log.d(TAG, "Servidor activo cambiado: $normalizedServerUrl")
        }
    }

    fun resetActiveServer() {
        activeServer = null
        Log.d(TAG, "Servidor activo reiniciado")
    }

    private fun normalizeUrl(url: String): String {
        return if (url.endsWith("/")) url else "$url/"
    }
}
