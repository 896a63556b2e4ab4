/*
 * Loads the home sports feed from a local sports backend and checks how its events are split into
 * the featured, live, today, upcoming and results lists, with their counts and display texts. The
 * backend is then switched off, made to answer without success, and stopped. Each of these cases
 * must come back as an Error with its own message.
 */
package com.ixrivik.player.sports

import com.ixrivik.player.stubs.SportsStub
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SportsRepositoryTest {
    private lateinit var repository: SportsRepository

    @Before fun startBackend() {
        SportsStub.start()
        repository = SportsRepository.getInstance()
    }

    @After fun stopBackend() = SportsStub.stop()

    @Test fun loadsTheDaysEventsSortedIntoTheirLists() = runBlocking {
        // The cast throws if the result is not a Success, which fails the test.
        val response = (repository.loadHomeSports() as SportsRepository.LoadResult.Success).response
        // ev-101 appears in both featured and live, so one event can sit in more than one list.
        assertEquals(listOf("ev-101", "ev-103"), response.featured.map { it.id })
        assertEquals(listOf("ev-101", "ev-104"), response.live.map { it.id })
        assertEquals(listOf("ev-103"), response.today.map { it.id })
        assertEquals(listOf("ev-105"), response.upcoming.map { it.id })
        // Order matters here: ev-106 is expected before ev-102.
        assertEquals(listOf("ev-106", "ev-102"), response.results.map { it.id })
        assertEquals(2, response.counts.live)

        val live = response.live.first()
        assertEquals("América", live.homeTeam.name)
        assertEquals("2 - 1", live.scoreOrVs)
        assertEquals("EN VIVO", live.safeStatusLabel)
        assertEquals("19:00", live.safeDisplayTime)
        assertEquals("VS", response.upcoming.first().scoreOrVs)
    }

    @Test fun disabledRefusedOrUnreachableFeedIsAnError() = runBlocking {
        SportsStub.enabled = false
        assertEquals("Sports deshabilitado", (repository.loadHomeSports() as SportsRepository.LoadResult.Error).message)
        SportsStub.enabled = true
        SportsStub.success = false
        assertEquals("Respuesta deportiva no disponible", (repository.loadHomeSports() as SportsRepository.LoadResult.Error).message)
        SportsStub.stop()
        // The unreachable case must also keep the exception behind the error.
        val unreachable = repository.loadHomeSports() as SportsRepository.LoadResult.Error
        assertEquals("No se pudo cargar Deportes Hoy", unreachable.message)
        assertTrue(unreachable.exception != null)
    }
}
