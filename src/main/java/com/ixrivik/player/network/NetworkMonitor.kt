/*
 * Watches the default network through a ConnectivityManager callback and forwards its availability
 * and loss to a Listener, but only between start() and stop(). isInternetAvailable() answers on
 * demand from the active network's capabilities.
 */
package com.ixrivik.player.network

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities

/**
 * Tells the listener when the device loses or regains internet. Callbacks arrive on a
 * ConnectivityManager thread, not the main thread.
 */
class NetworkMonitor(
    context: Context,
    private val listener: Listener
) {
    interface Listener {
        fun onInternetLost()
        fun onInternetAvailable()
    }

    private val connectivityManager =
        context.applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    private val callback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) = listener.onInternetAvailable()
        override fun onLost(network: Network) = listener.onInternetLost()
    }

    /**
     * Guards both calls: a second start() does not register the callback again, and stop() without
     * start() does not unregister one that was never registered.
     */
    private var started = false

    fun start() {
        if (started) return
        connectivityManager.registerDefaultNetworkCallback(callback)
        started = true
    }

    fun stop() {
        if (!started) return
        connectivityManager.unregisterNetworkCallback(callback)
        started = false
    }

    /**
     * Needs both INTERNET and VALIDATED; no active network or no capabilities gives false.
     */
    fun isInternetAvailable(): Boolean {
        val network = connectivityManager.activeNetwork ?: return false
        val capabilities = connectivityManager.getNetworkCapabilities(network) ?: return false
        return capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
            capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
    }
}
