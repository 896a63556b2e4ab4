/*
 * Scans the movie catalogue in batches while the activity is resumed, and stops once the local
 * stats report no unknown or checking movies. Each pass reads the local stats from
 * movieHealthScanner and calls scanBatch with the activity's server URL and credentials. It then
 * reads the stats again to log the totals. After that it waits a short pause if the batch checked
 * something, or a longer idle wait if it did not. The started flag is reset when the loop ends,
 * whether it finished or threw.
 */
package com.ixrivik.player

import android.util.Log
import androidx.lifecycle.Lifecycle
import com.ixrivik.player.models.Movie
import kotlinx.coroutines.delay

/**
 * Escaneo progresivo por lotes: mientras la actividad está en primer plano, revisa lotes
 * de películas hasta que no quede ninguna `unknown` ni `checking`.
 */
internal suspend fun MainActivity.runMovieHealthScanBatch(movies: List<Movie>) {
    try {
        Log.d("IXRIVIK_MOVIE_SCANNER", "ESCANEO PROGRESIVO INICIADO | catalogo=${movies.size}")
        var lote = 0
        while (true) {
            // While the activity is not resumed, the loop sleeps and checks again instead of
            // scanning, so a paused activity keeps the coroutine alive without touching the
            // network.
            if (!lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
                delay(MainActivity.MOVIE_SCANNER_PAUSED_WAIT_MS)
                continue
            }

            val local = movieHealthScanner.getLocalStats(movies)
            // Only the unknown and checking counts decide completion. The stored, online and
            // offline counts are just logged.
            if (local.unknown == 0 && local.checking == 0) {
                Log.d(
                    "IXRIVIK_MOVIE_SCANNER",
                    "ESCANEO INICIAL COMPLETADO | " +
                        "stored=${local.stored} | online=${local.online} | offline=${local.offline}"
                )
                break
            }

            lote++
            Log.d(
                "IXRIVIK_MOVIE_SCANNER",
                "LOTE $lote INICIANDO | online=${local.online} | offline=${local.offline} | " +
                    "unknown=${local.unknown} | checking=${local.checking}"
            )

            val result = movieHealthScanner.scanBatch(
                movies = movies,
                serverUrl = serverUrl,
                username = username,
                password = password
            )

            // The stats are read again after the batch so the log shows totals that include this
            // batch's results, not the figures from before it ran.
            val totalLocal = movieHealthScanner.getLocalStats(movies)
            Log.d(
                "IXRIVIK_MOVIE_SCANNER",
                "LOTE $lote TERMINADO | checked=${result.checked} | onlineLote=${result.online} | " +
                    "offlineLote=${result.offline} | unknownLote=${result.unknown} | failed=${result.failed} | " +
                    "TOTAL online=${totalLocal.online} | offline=${totalLocal.offline} | unknown=${totalLocal.unknown}"
            )

            // A batch with checked equal to 0 had no eligible candidates. Waiting the longer idle
            // delay avoids a tight loop of empty batches.
            if (result.checked > 0) {
                delay(MainActivity.MOVIE_SCANNER_BATCH_PAUSE_MS)
            } else {
                Log.d(
                    "IXRIVIK_MOVIE_SCANNER",
                    "Sin candidatos elegibles ahora | unknown=${totalLocal.unknown} | esperando próximo intento"
                )
                delay(MainActivity.MOVIE_SCANNER_IDLE_WAIT_MS)
            }
        }
    } catch (e: Exception) {
        Log.e("IXRIVIK_MOVIE_SCANNER", "Error en escaneo progresivo", e)
    } finally {
        // Resetting the flag lets a later call start a new scan after completion or an error.
        movieHealthScanStarted = false
    }
}
