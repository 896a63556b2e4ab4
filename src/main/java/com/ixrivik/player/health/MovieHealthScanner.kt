/*
 * Probes movie streams in throttled batches and summarizes each movie's stored health state.
 * scanBatch keys each movie with a positive streamId as "movie_<id>" and reads its
 * ContentHealthRecord from ContentHealthManager. It keeps only the records that are due for a
 * check, orders them by priority and then by oldest check, and probes up to 50 of them one after
 * another with a pause between probes. getLocalStats reads the same records without any probing
 * and counts them by status and by visibility. Both methods build the key the same way, so
 * changing the format in only one of them would split their view of a movie.
 */
package com.ixrivik.player.health

import android.content.Context
import android.util.Log
import com.ixrivik.player.models.Movie
import kotlinx.coroutines.delay

class MovieHealthScanner(context: Context) {

    /**
     * Holding the application context keeps a shorter-lived context from staying reachable through
     * this scanner.
     */
    private val healthManager = ContentHealthManager(context.applicationContext)

    /**
     * skipped is totalMovies minus checked, so it counts both failed candidates and movies that
     * were never selected. For example, 120 movies with 50 candidates, 47 checked and 3 failed
     * gives skipped = 73.
     */
    data class ScanResult(
        val totalMovies: Int,
        val checked: Int,
        val skipped: Int,
        val online: Int,
        val offline: Int,
        val unknown: Int,
        val failed: Int
    )

    data class MovieHealthStats(
        val stored: Int,
        val validItems: Int,
        val visible: Int,
        val online: Int,
        val offline: Int,
        val unknown: Int,
        val checking: Int
    )

    private data class ScanCandidate(
        val movie: Movie,
        val contentId: String,
        val record: ContentHealthRecord
    )

    suspend fun scanBatch(
        movies: List<Movie>,
        serverUrl: String,
        username: String,
        password: String
    ): ScanResult {
        // With an empty list or any blank credential, nothing is probed and every movie is
        // reported as skipped.
        if (movies.isEmpty() || serverUrl.isBlank() || username.isBlank() || password.isBlank()) {
            return ScanResult(movies.size, 0, movies.size, 0, 0, 0, 0)
        }

        val now = System.currentTimeMillis()

        // sortedWith on a sequence consumes the whole filtered sequence before take runs, so the
        // 50 best candidates are taken from all eligible movies, not from the first 50. A
        // never-checked UNKNOWN record sorts first. Ties are broken by the smallest lastCheckedAt,
        // so the records checked longest ago come first.
        val candidates = movies.asSequence()
            .filter { it.streamId > 0 }
            .map { movie ->
                val contentId = "movie_${movie.streamId}"
                ScanCandidate(
                    movie = movie,
                    contentId = contentId,
                    record = healthManager.getRecord(contentId)
                )
            }
            .filter { candidate ->
                shouldScannerCheck(candidate.record, now)
            }
            .sortedWith(
                compareBy<ScanCandidate> { candidate ->
                    priorityOf(candidate.record)
                }.thenBy { candidate ->
                    candidate.record.lastCheckedAt
                }
            )
            .take(MAX_MOVIES_PER_BATCH)
            .toList()

        if (candidates.isEmpty()) {
            Log.d(TAG, "Sin películas elegibles para este lote")
            return ScanResult(movies.size, 0, movies.size, 0, 0, 0, 0)
        }

        Log.d(TAG, "Inicio lote | catalogo=${movies.size} | elegibles=${candidates.size}")

        var checked = 0
        var online = 0
        var offline = 0
        var unknown = 0
        var failed = 0

        // Probes run sequentially so the delay below spaces out the requests to the server.
        candidates.forEachIndexed { index, candidate ->
            val movie = candidate.movie
            val contentId = candidate.contentId
            val streamUrl = buildMovieStreamUrl(movie, serverUrl, username, password)

            if (streamUrl.isBlank()) {
                failed++
                return@forEachIndexed
            }

            try {
                // An exception here counts the movie as failed and not as checked, so it also ends
                // up in skipped.
                val record = healthManager.checkContent(contentId, streamUrl)
                checked++

                when (record.status) {
                    ContentHealthStatus.ONLINE -> online++
                    ContentHealthStatus.OFFLINE -> offline++
                    ContentHealthStatus.UNKNOWN,
                    ContentHealthStatus.CHECKING -> unknown++
                }

                Log.d(
                    TAG,
                    "Progreso ${index + 1}/${candidates.size}" +
                        " | contentId=$contentId" +
                        " | title=${movie.displayTitle}" +
                        " | status=${record.status}" +
                        " | failures=${record.consecutiveFailures}" +
                        " | visible=${ContentHealthPolicy.shouldBeVisible(record)}"
                )
            } catch (e: Exception) {
                failed++
                Log.e(TAG, "Error comprobando $contentId", e)
            }

            // No delay follows the last probe, so a full batch of 50 waits 49 × 1.5 s = 73.5 s in
            // total, plus the probe time.
            if (index < candidates.lastIndex) {
                delay(DELAY_BETWEEN_CHECKS_MS)
            }
        }

        val result = ScanResult(
            totalMovies = movies.size,
            checked = checked,
            skipped = movies.size - checked,
            online = online,
            offline = offline,
            unknown = unknown,
            failed = failed
        )

        Log.d(
            TAG,
            "Fin lote | checked=${result.checked}" +
                " | online=${result.online}" +
                " | offline=${result.offline}" +
                " | unknown=${result.unknown}" +
                " | failed=${result.failed}"
        )

        return result
    }

    /**
     * Reads stored records only and never touches the network. stored counts every movie, while
     * validItems leaves out movies whose streamId is zero or negative.
     */
    fun getLocalStats(movies: List<Movie>): MovieHealthStats {
        var validItems = 0
        var visible = 0
        var online = 0
        var offline = 0
        var unknown = 0
        var checking = 0

        movies.forEach { movie ->
            if (movie.streamId <= 0) return@forEach

            validItems++

            val record = healthManager.getRecord("movie_${movie.streamId}")

            when (record.status) {
                ContentHealthStatus.ONLINE -> online++
                ContentHealthStatus.OFFLINE -> offline++
                ContentHealthStatus.UNKNOWN -> unknown++
                ContentHealthStatus.CHECKING -> checking++
            }

            if (ContentHealthPolicy.shouldBeVisible(record)) {
                visible++
            }
        }

        val stats = MovieHealthStats(
            stored = movies.size,
            validItems = validItems,
            visible = visible,
            online = online,
            offline = offline,
            unknown = unknown,
            checking = checking
        )

        Log.d(
            STATS_TAG,
            "Películas | stored=${stats.stored}" +
                " | validItems=${stats.validItems}" +
                " | visible=${stats.visible}" +
                " | online=${stats.online}" +
                " | offline=${stats.offline}" +
                " | unknown=${stats.unknown}" +
                " | checking=${stats.checking}"
        )

        return stats
    }

    /**
     * A lastCheckedAt of zero or less means the record was never checked, so it is due at once.
     * ONLINE records wait a day before a recheck, UNKNOWN records wait 5 minutes, and OFFLINE
     * timing is left to ContentHealthPolicy. CHECKING is never picked, so a record already marked
     * as in progress is not probed again.
     */
    private fun shouldScannerCheck(
        record: ContentHealthRecord,
        now: Long
    ): Boolean {
        return when (record.status) {
            ContentHealthStatus.ONLINE -> {
                record.lastCheckedAt <= 0L ||
                    now - record.lastCheckedAt >= ONLINE_RECHECK_INTERVAL_MS
            }

            ContentHealthStatus.OFFLINE -> {
                ContentHealthPolicy.canCheck(record, now)
            }

            ContentHealthStatus.UNKNOWN -> {
                record.lastCheckedAt <= 0L ||
                    now - record.lastCheckedAt >=
                    PARTIAL_FAILURE_RETRY_DELAY_MS
            }

            ContentHealthStatus.CHECKING -> false
        }
    }

    /**
     * Lower values sort first. The else branch covers only CHECKING, which shouldScannerCheck has
     * already filtered out.
     */
    private fun priorityOf(record: ContentHealthRecord): Int {
        return when {
            record.status == ContentHealthStatus.UNKNOWN &&
                record.lastCheckedAt <= 0L -> 0

            record.status == ContentHealthStatus.UNKNOWN -> 1
            record.status == ContentHealthStatus.OFFLINE -> 2
            record.status == ContentHealthStatus.ONLINE -> 3
            else -> 4
        }
    }

    private fun buildMovieStreamUrl(
        movie: Movie,
        serverUrl: String,
        username: String,
        password: String
    ): String {
        if (movie.streamId <= 0) {
            return ""
        }

        val cleanBase = serverUrl.trimEnd('/')

        val extension = movie.containerExtension
            ?.trim()
            ?.removePrefix(".")
            ?.takeIf { it.isNotBlank() }
            ?: "mp4"

        return "$cleanBase/movie/$username/$password/" +
            "${movie.streamId}.$extension"
    }

    companion object {
        private const val TAG = "IXRIVIK_MOVIE_SCANNER"
        private const val STATS_TAG = "IXRIVIK_MOVIE_STATS"

        /**
         * This caps the probes per call. With the delay below, a full batch takes at least 73.5 s.
         */
        private const val MAX_MOVIES_PER_BATCH = 50
        private const val DELAY_BETWEEN_CHECKS_MS = 1_500L

        /**
         * 86,400,000 ms, which is one day.
         */
        private const val ONLINE_RECHECK_INTERVAL_MS = 24L * 60L * 60L * 1_000L
        /**
         * 300,000 ms, which is five minutes. It applies only to UNKNOWN records.
         */
        private const val PARTIAL_FAILURE_RETRY_DELAY_MS = 5L * 60L * 1_000L
    }
}
