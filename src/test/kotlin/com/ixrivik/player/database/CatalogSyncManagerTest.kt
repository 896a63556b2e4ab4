/*
 * Tests CatalogSyncManager.syncIfNeeded against XtreamStub and reads the stored catalogue back
 * through CatalogRepository. listRequests counts the recorded requests that carry an action query
 * parameter. That count shows how many list fetches each call made, which is how the tests tell a
 * cache hit from a fetch.
 */
package com.ixrivik.player.database

import com.ixrivik.player.database.repository.CatalogRepository
import com.ixrivik.player.database.sync.CatalogSyncManager
import com.ixrivik.player.database.sync.CatalogSyncManager.SyncResult
import com.ixrivik.player.freshApp
import com.ixrivik.player.stubs.XtreamStub
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CatalogSyncManagerTest {
    private val context = freshApp()
    private val sync = CatalogSyncManager.getInstance(context)
    private val repository = CatalogRepository.getInstance(context)

    @Before fun start() {
        XtreamStub.start()
        XtreamStub.addAccount("ana", "clave")
    }

    @After fun stop() = XtreamStub.stop()

    private fun listRequests() = XtreamStub.requests.count { it.requestUrl!!.queryParameter("action") != null }

    @Test fun fillsTheTablesThenUsesTheCacheUntilForced() = runBlocking {
        val first = sync.syncIfNeeded("ana", "clave", XtreamStub.BASE_URL)
        // The first sync stores 5 live, 4 movie and 3 series items and reports those counts.
        assertEquals(SyncResult.Success(CatalogRepository.CatalogCounts(5, 4, 3)), first)
        assertTrue(sync.lastSuccessfulSync > 0)
        assertFalse(sync.isRefreshDue())
        assertEquals(3, listRequests())

        // A second call right after serves the cache with no new request. force = true fetches
        // again, taking the count from 3 to 6.
        assertTrue(sync.syncIfNeeded("ana", "clave", XtreamStub.BASE_URL) is SyncResult.UsingCache)
        assertEquals(3, listRequests())

        assertTrue(sync.syncIfNeeded("ana", "clave", XtreamStub.BASE_URL, force = true) is SyncResult.Success)
        assertEquals(6, listRequests())
    }

    @Test fun aFailingServerFallsBackToTheCacheOrFails() = runBlocking {
        XtreamStub.failing = true
        // With nothing cached yet, a failing server gives Error.
        assertTrue(sync.syncIfNeeded("ana", "clave", XtreamStub.BASE_URL) is SyncResult.Error)

        XtreamStub.failing = false
        sync.syncIfNeeded("ana", "clave", XtreamStub.BASE_URL)
        XtreamStub.failing = true
        // Once a sync has stored data, a forced sync against a failing server falls back to the
        // cache, which still holds 5 channels.
        assertTrue(sync.syncIfNeeded("ana", "clave", XtreamStub.BASE_URL, force = true) is SyncResult.CacheFallback)
        assertEquals(5, repository.getCatalogCounts().live)
    }

    @Test fun readsTheSyncedCatalogue() = runBlocking {
        sync.syncIfNeeded("ana", "clave", XtreamStub.BASE_URL)

        assertEquals("Noticias 24 Horas", repository.getAllLive().first().displayTitle)
        assertTrue(repository.getAllLive().all { it.isLive })
        // Movies come back in stream id order, 2001 to 2004.
        assertEquals(listOf(2001, 2002, 2003, 2004), repository.getAllMovies().map { it.streamId })
        val series = repository.getSeriesById(3001)!!
        assertTrue(series.isSeries)
        assertEquals("http://stream-host.example/images/series_3001.png", series.posterUrl)
        assertEquals("La Última Misión", repository.getMovieById(2001)!!.name)
        assertNull(repository.getLiveById(9999))
        // "Tío" matches only movie 2003, and the partial word "explorad" finds series 3002.
        assertEquals(listOf(2003), repository.searchMovies("Tío").map { it.streamId })
        assertEquals(listOf(3002), repository.searchSeries("explorad").map { it.seriesId })
        assertTrue(repository.getCatalogCounts().isComplete)

        // clearCatalog empties the stored catalogue, so the counts report empty.
        repository.clearCatalog()
        assertTrue(repository.getCatalogCounts().isEmpty)
    }
}
