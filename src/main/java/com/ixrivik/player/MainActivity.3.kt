package com.ixrivik.player

import android.util.Log
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.ixrivik.player.databinding.ActivityHomeBinding
import com.ixrivik.player.sports.SportsEvent
import com.ixrivik.player.sports.SportsRepository
import com.ixrivik.player.ui.dialogs.MovieDetailsDialog
import com.ixrivik.player.ui.dialogs.SeriesDetailsDialog
import kotlinx.coroutines.launch

class MainActivity : AppCompatActivity(), MovieDetailsDialog.Listener, SeriesDetailsDialog.Listener {
    private lateinit var binding: ActivityHomeBinding

    private lateinit var sportsRepository: SportsRepository

    private var sportsEvents: List<SportsEvent> = emptyList()
    private var sportsHeroActive = false
    private var sportsLastLoadAt = 0L
    private var sportsLoadRunning = false

    private var showingHome = false

    private fun loadHomeSports(force: Boolean) {
        if (!isSportsHomeAdapterReady() || !::sportsRepository.isInitialized) return
        val sportsContainer = findViewById<View?>(R.id.sportsHomeContainer) ?: return
        val now = System.currentTimeMillis()
        // Events loaded within the last five minutes are reused unless a reload is forced.
        val cacheIsFresh = sportsEvents.isNotEmpty() && now - sportsLastLoadAt < 300_000L
        if (!force && cacheIsFresh) {
            submitSportsHomeItems(sportsEvents)
            sportsContainer.visibility = View.VISIBLE
            return
        }
        // Only one load may run at a time; a call arriving while one is in flight is dropped
        // rather than queued, even when force is true.
        if (sportsLoadRunning) return
        sportsLoadRunning = true
        lifecycleScope.launch {
            val result = sportsRepository.loadHomeSports()
            // Cleared before the result is examined so that a later call can start a new load
            // whether this one succeeded or failed.
            sportsLoadRunning = false
            when (result) {
                is SportsRepository.LoadResult.Success -> {
                    val events = result.response.featured
                        .filter { event ->
                            event.id.isNotBlank() &&
                                event.homeTeam.name.isNotBlank() &&
                                event.awayTeam.name.isNotBlank()
                        }
                    // An empty or fully filtered featured list never replaces events already
                    // shown; the row is hidden only if nothing was loaded before.
                    if (events.isEmpty()) {
                        if (sportsEvents.isEmpty()) {
                            clearSportsHomeItems()
                            sportsContainer.visibility = View.GONE
                        }
                        Log.d("IXRIVIK_SPORTS", "No hay eventos featured para mostrar")
                        return@launch
                    }
                    sportsEvents = events
                    // The timestamp is taken after the load, so the five-minute window counts from
                    // when the data arrived rather than from when the request began.
                    sportsLastLoadAt = System.currentTimeMillis()
                    submitSportsHomeItems(sportsEvents)
                    if (showingHome && hasSportsHomeLayout()) {
                        sportsContainer.visibility = View.VISIBLE
                        // The hero card is filled from the first event only while no sports hero
                        // is active, so a refresh never overwrites it.
                        if (!sportsHeroActive) updateSportsHero(sportsEvents.first())
                    }
                    Log.d("IXRIVIK_SPORTS", "Deportes Hoy listo | eventos=${sportsEvents.size}")
                }
                is SportsRepository.LoadResult.Error -> {
                    // A failed load keeps the events from earlier in the session instead of
                    // clearing the row.
                    if (sportsEvents.isNotEmpty()) {
                        submitSportsHomeItems(sportsEvents)
                        if (showingHome && hasSportsHomeLayout()) sportsContainer.visibility = View.VISIBLE
                        Log.w("IXRIVIK_SPORTS", "Se conserva caché de sesión | ${result.message}")
                    } else {
                        clearSportsHomeItems()
                        sportsContainer.visibility = View.GONE
                        Log.w("IXRIVIK_SPORTS", "Deportes Hoy oculto | ${result.message}", result.exception)
                    }
                }
            }
        }
    }

    private fun updateSportsHero(event: SportsEvent) {
        binding.tvHeroLabel.text = "DEPORTES HOY"
        binding.tvHeroTitle.text = "${event.homeTeam.name}  ${event.scoreOrVs}  ${event.awayTeam.name}"
        binding.tvHeroMetadata.text = buildString {
            // Falls back from league name to source name to sport, then to a fixed label, skipping
            // blank values at each step.
            append(event.league.name.takeIf { it.isNotBlank() } ?: event.league.sourceName?.takeIf { it.isNotBlank() } ?: event.sport.takeIf { it.isNotBlank() } ?: "Deportes")
            event.safeDisplayTime.takeIf { it.isNotBlank() }?.let { append("  •  ").append(it) }
            append("  •  ").append(event.safeStatusLabel)
        }
        binding.tvHeroDescription.text = event.statusDetail
            ?.takeIf { it.isNotBlank() }
            ?: event.progress?.takeIf { it.isNotBlank() }
            ?: when (event.status.lowercase()) {
                "live" -> "Partido o evento en curso."
                "finished" -> "Resultado final."
                else -> "Próximo evento deportivo."
            }
    }

}
