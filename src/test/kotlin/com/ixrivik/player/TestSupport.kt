/*
 * freshApp returns the Robolectric application after clearing state that lives beyond one test. It
 * closes the open IxriVikDatabase and, by reflection, nulls the static instance fields of
 * IxriVikDatabase, CatalogRepository and CatalogSyncManager. It then resets ServerManager's active
 * server, installs AndroidKeyStoreStub and gives the active network internet and validated
 * capabilities.
 */
package com.ixrivik.player

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import com.ixrivik.player.database.IxriVikDatabase
import com.ixrivik.player.database.repository.CatalogRepository
import com.ixrivik.player.database.sync.CatalogSyncManager
import com.ixrivik.player.server.ServerManager
import com.ixrivik.player.stubs.AndroidKeyStoreStub
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

/**
 * Each test is a fresh start of the app: the process-wide singletons go with the previous
 * test's application, the keystore stand-in is installed, and the device is online.
 */
fun freshApp(): Context {
    (IxriVikDatabase::class.java.getDeclaredField("instance").apply { isAccessible = true }.get(null) as IxriVikDatabase?)?.close()
    // Nulling each private static instance drops the objects bound to the previous test's
    // application. The database is closed first so its connection is not left open.
    listOf(IxriVikDatabase::class.java, CatalogRepository::class.java, CatalogSyncManager::class.java).forEach {
        it.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
    }
    ServerManager.resetActiveServer()
    AndroidKeyStoreStub.install()
    val context: Context = RuntimeEnvironment.getApplication()
    val connectivity = context.getSystemService(ConnectivityManager::class.java)!!
    // The capabilities are set on whichever network is active, so a check for validated internet
    // sees the device as online.
    shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, ShadowNetworkCapabilities.newInstance().also {
        shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
    })
    return context
}
