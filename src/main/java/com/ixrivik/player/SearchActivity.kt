/*
 * Gives a search screen over live channels, movies and series kept in a local store, and starts
 * playback or opens detail dialogs from the results. On creation it reads connection extras, binds
 * the views and loads the three catalogs into memory off the main thread. It then asks the sync
 * manager to refresh, and reloads or reruns the current query depending on the sync result. Each
 * edit cancels any pending search and starts a 250 ms debounced job that normalizes the query,
 * filters each catalog, then ranks and caps the hits. The catalogsLoaded flag and the three
 * in-memory lists are the state that every search path checks first.
 */
package com.ixrivik.player

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ixrivik.player.continuewatching.ContinueItem
import com.ixrivik.player.continuewatching.ContinueWatchingManager
import com.ixrivik.player.database.repository.CatalogRepository
import com.ixrivik.player.database.sync.CatalogSyncManager
import com.ixrivik.player.favorites.FavoritesManager
import com.ixrivik.player.models.Movie
import com.ixrivik.player.models.SearchItem
import com.ixrivik.player.models.series.Episode
import com.ixrivik.player.ui.adapters.SearchAdapter
import com.ixrivik.player.ui.dialogs.MovieDetailsDialog
import com.ixrivik.player.ui.dialogs.SeriesDetailsDialog
import java.text.Normalizer
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Pantalla de búsqueda global.
 *
 * El catálogo se lee de Room y se sincroniza con CatalogSyncManager; aquí solo se
 * mantiene en memoria mientras el usuario está en la pantalla.
 */
class SearchActivity : AppCompatActivity(), MovieDetailsDialog.Listener, SeriesDetailsDialog.Listener {

    /**
     * Snapshot of the three lists read together on the IO dispatcher, so they are assigned to the
     * fields as one set.
     */
    private data class LocalCatalog(
        val live: List<Movie>,
        val movies: List<Movie>,
        val series: List<Movie>
    ) {
        /**
         * Used only to decide catalogsLoaded: a store with zero items in all three lists counts as
         * not loaded.
         */
        val total: Int
            get() = live.size + movies.size + series.size
    }

    private lateinit var etSearch: EditText
    private lateinit var tvSearchMessage: TextView
    private lateinit var rvSearchResults: RecyclerView

    private lateinit var searchAdapter: SearchAdapter

    private lateinit var favoritesManager: FavoritesManager
    private lateinit var continueWatchingManager: ContinueWatchingManager
    private lateinit var catalogRepository: CatalogRepository
    private lateinit var catalogSyncManager: CatalogSyncManager

    /**
     * Missing intent extras become empty strings, and refreshCatalogIfNeeded treats any blank
     * value as missing connection data. The same three values are reused to build every stream
     * URL.
     */
    private var username: String = ""
    private var password: String = ""
    private var serverUrl: String = ""

    /**
     * Each list is replaced as a whole on reload and never changed in place. A running search
     * keeps reading whichever list it picked up.
     */
    private var liveCatalog: List<Movie> = emptyList()
    private var movieCatalog: List<Movie> = emptyList()
    private var seriesCatalog: List<Movie> = emptyList()

    /**
     * True only when the last load found at least one item. Every search path checks it and shows
     * the preparing message while it is false.
     */
    private var catalogsLoaded = false
    /**
     * Holds the single pending or running search. Each new search cancels it before replacing it,
     * so only the newest query can post results.
     */
    private var searchJob: Job? = null

    companion object {
        private const val TAG = "SEARCH_ACTIVITY"
        /**
         * Cap applied after sorting, so the most relevant hits are the ones that are kept.
         */
        private const val MAX_RESULTS = 150

        /**
         * Película que se excluye del catálogo de búsqueda.
         */
        private const val EXCLUDED_AMAZON_MOVIE_ID = 1078306

        /**
         * Matches runs of nonspacing combining marks, which NFD splits off accented letters.
         */
        private val DIACRITICS_REGEX = "\\p{Mn}+".toRegex()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_search)

        // Connection data and managers must exist before the views and listeners use them, and the
        // views must be bound before loadCatalogFromRoom writes to tvSearchMessage.
        readConnectionData()
        initializeManagers()
        bindViews()
        configureRecyclerView()
        configureSearchInput()
        configureInitialFocus()

        // Started last, so a query typed before the load finishes is picked up afterwards through
        // runCurrentSearchIfNecessary.
        loadCatalogFromRoom()
    }

    private fun readConnectionData() {
        username = intent.getStringExtra("USERNAME").orEmpty()
        password = intent.getStringExtra("PASSWORD").orEmpty()
        serverUrl = intent.getStringExtra("SERVER_URL").orEmpty()
    }

    private fun initializeManagers() {
        catalogRepository = CatalogRepository.getInstance(applicationContext)
        catalogSyncManager = CatalogSyncManager.getInstance(applicationContext)
        favoritesManager = FavoritesManager(applicationContext)
        continueWatchingManager = ContinueWatchingManager(applicationContext)
    }

    private fun bindViews() {
        etSearch = findViewById(R.id.etSearch)
        tvSearchMessage = findViewById(R.id.tvSearchMessage)
        rvSearchResults = findViewById(R.id.rvSearchResults)
    }

    private fun configureRecyclerView() {
        searchAdapter = SearchAdapter { item ->
            handleSearchItemClick(item)
        }

        rvSearchResults.layoutManager = LinearLayoutManager(this)
        rvSearchResults.adapter = searchAdapter
        rvSearchResults.setHasFixedSize(false)
        // With no item animator, each list submitted per keystroke is shown without change
        // animations.
        rvSearchResults.itemAnimator = null
    }

    private fun configureSearchInput() {
        etSearch.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit

            override fun afterTextChanged(s: Editable?) {
                // A null editable becomes an empty query, which takes the blank branch below.
                val query = s?.toString()?.trim().orEmpty()

                // Cancelled before any branch, so clearing the field or typing while loading also
                // drops a debounced search that has not run yet.
                searchJob?.cancel()

                if (query.isBlank()) {
                    searchAdapter.submitList(emptyList())
                    tvSearchMessage.text = if (catalogsLoaded) {
                        "Escribe para buscar canales, películas y series."
                    } else {
                        "Preparando biblioteca..."
                    }
                    return
                }

                // Typing before the catalogs are ready shows nothing. The query is run later by
                // runCurrentSearchIfNecessary once loading succeeds.
                if (!catalogsLoaded) {
                    searchAdapter.submitList(emptyList())
                    tvSearchMessage.text = "Preparando biblioteca..."
                    return
                }

                tvSearchMessage.text = "Buscando..."

                // Debounce: typing "m", "ma", "mat" within 250 ms cancels the first two jobs
                // during their delay, so only "mat" is searched.
                searchJob = lifecycleScope.launch {
                    delay(250L)
                    performSearch(query)
                }
            }
        })
    }

    private fun loadCatalogFromRoom() {
        tvSearchMessage.text = "Preparando biblioteca..."

        // Local data is shown first so search works from the stored catalog at once. The network
        // sync runs after that and may replace it.
        lifecycleScope.launch {
            loadLocalCatalogIntoMemory()

            if (catalogsLoaded) {
                showReadyMessage()
                runCurrentSearchIfNecessary()
            }

            // Runs even when the store was empty, since a successful sync is the only way to fill
            // it here.
            refreshCatalogIfNeeded()
        }
    }

    private suspend fun loadLocalCatalogIntoMemory() {
        // All three reads run on the IO dispatcher; assigning the fields happens back on the
        // caller's main-thread coroutine.
        val localCatalog = withContext(Dispatchers.IO) {
            LocalCatalog(
                live = catalogRepository.getAllLive(),
                movies = catalogRepository.getAllMovies(),
                series = catalogRepository.getAllSeries()
            )
        }

        liveCatalog = localCatalog.live

        // Only the movie list drops the excluded stream id; live channels and series keep every
        // row.
        movieCatalog = localCatalog.movies.filter { movie ->
            movie.streamId != EXCLUDED_AMAZON_MOVIE_ID
        }

        seriesCatalog = localCatalog.series

        catalogsLoaded = localCatalog.total > 0
    }

    private suspend fun refreshCatalogIfNeeded() {
        // Without full credentials no sync is attempted. The error text appears only when there is
        // also no local data to search.
        if (username.isBlank() || password.isBlank() || serverUrl.isBlank()) {
            if (!catalogsLoaded) {
                tvSearchMessage.text = "No se encontraron datos de conexión."
            }
            return
        }

        // The sync call runs off the main thread; its result chooses which branch below updates
        // memory and the message.
        val syncResult = withContext(Dispatchers.IO) {
            catalogSyncManager.syncIfNeeded(
                username = username,
                password = password,
                baseUrl = serverUrl
            )
        }

        when (syncResult) {
            is CatalogSyncManager.SyncResult.Success -> {
                Log.d(
                    TAG,
                    "Room actualizado: TV=${syncResult.counts.live}, " +
                            "Películas=${syncResult.counts.movies}, " +
                            "Series=${syncResult.counts.series}"
                )

                // After a successful sync the store may have changed, so memory is always reloaded
                // and the open query is searched again.
                loadLocalCatalogIntoMemory()
                showReadyMessage()
                runCurrentSearchIfNecessary()
            }

            is CatalogSyncManager.SyncResult.UsingCache -> {
                // The cached store already matches memory when something was loaded, so it is
                // re-read only when memory is still empty.
                if (!catalogsLoaded) {
                    loadLocalCatalogIntoMemory()
                }

                showReadyMessage()
                runCurrentSearchIfNecessary()
            }

            is CatalogSyncManager.SyncResult.CacheFallback -> {
                Log.w(TAG, syncResult.message, syncResult.exception)

                if (!catalogsLoaded) {
                    loadLocalCatalogIntoMemory()
                }

                // Checked again after the possible reload, because the fallback may still leave an
                // empty store.
                if (catalogsLoaded) {
                    showReadyMessage()
                    runCurrentSearchIfNecessary()
                } else {
                    tvSearchMessage.text = "No se pudo preparar la biblioteca."
                }
            }

            is CatalogSyncManager.SyncResult.Error -> {
                Log.e(TAG, syncResult.message, syncResult.exception)

                // A failed sync with local data already in memory still leaves search usable; the
                // toast appears only when there is nothing to search.
                if (catalogsLoaded) {
                    showReadyMessage()
                    runCurrentSearchIfNecessary()
                } else {
                    tvSearchMessage.text = "No se pudo preparar la biblioteca."

                    Toast.makeText(
                        this@SearchActivity,
                        "Revisa tu conexión a Internet",
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }
        }
    }

    private fun showReadyMessage() {
        tvSearchMessage.text = if (catalogsLoaded) {
            "Escribe para buscar canales, películas y series."
        } else {
            "No se encontró contenido disponible."
        }
    }

    /**
     * Reruns whatever is in the field with no debounce. It is called after each load or sync, so
     * results reflect the new lists.
     */
    private fun runCurrentSearchIfNecessary() {
        val query = etSearch.text?.toString()?.trim().orEmpty()

        if (catalogsLoaded && query.isNotBlank()) {
            searchJob?.cancel()
            searchJob = lifecycleScope.launch {
                performSearch(query)
            }
        }
    }

    private suspend fun performSearch(
        rawQuery: String
    ) {
        // Guards the direct callers as well as the debounced job, since catalogsLoaded may be
        // false when a coroutine resumes.
        if (!catalogsLoaded) {
            searchAdapter.submitList(emptyList())
            tvSearchMessage.text = "Preparando biblioteca..."
            return
        }

        // Filtering and sorting run on the Default dispatcher; the adapter and message are updated
        // back on the main thread.
        val results = withContext(Dispatchers.Default) {
            // The query is normalized the same way as the searchable text, so "PELÍCULA" matches
            // stored "pelicula".
            val normalizedQuery = normalizeText(rawQuery)
            val collected = mutableListOf<SearchItem>()

            collected += filterContent(
                items = liveCatalog,
                query = normalizedQuery,
                type = SearchItem.Type.CHANNEL,
                typeLabel = "TV en vivo"
            )

            collected += filterContent(
                items = movieCatalog,
                query = normalizedQuery,
                type = SearchItem.Type.MOVIE,
                typeLabel = "Película"
            )

            collected += filterContent(
                items = seriesCatalog,
                query = normalizedQuery,
                type = SearchItem.Type.SERIES,
                typeLabel = "Serie"
            )

            // Sort order: relevance bucket, then channel before movie before series, then title in
            // lowercase. The list is cut to MAX_RESULTS only after sorting.
            collected
                .sortedWith(
                    compareBy<SearchItem> { relevanceOrder(it, normalizedQuery) }
                        .thenBy { typeOrder(it.type) }
                        .thenBy { it.title.lowercase(Locale.getDefault()) }
                )
                .take(MAX_RESULTS)
        }

        searchAdapter.submitList(results)

        tvSearchMessage.text = when {
            results.isEmpty() -> "No encontramos resultados para \u201c$rawQuery"

            results.size == 1 -> "1 resultado para \u201c$rawQuery"

            else -> "${results.size} resultados para \u201c$rawQuery"
        }
    }

    private fun filterContent(
        items: List<Movie>,
        query: String,
        type: SearchItem.Type,
        typeLabel: String
    ): List<SearchItem> {
        // Lazy sequence: the filter and the mapping run per item, and the list is built once at
        // the end.
        return items
            .asSequence()
            .filter { movie ->
                searchableText(movie).contains(query)
            }
            .map { movie ->
                SearchItem(
                    stableId = createStableId(movie, type),
                    title = movie.displayTitle,
                    subtitle = buildSubtitle(movie, typeLabel),
                    imageUrl = movie.posterUrl,
                    type = type,
                    content = movie
                )
            }
            .toList()
    }

    /**
     * Null fields are skipped and the rest are joined with spaces, so a query can match in the
     * plot or cast as well as the title. Text is rebuilt and normalized for every item on every
     * search.
     */
    private fun searchableText(movie: Movie): String {
        return normalizeText(
            listOfNotNull(
                movie.name,
                movie.title,
                movie.genre,
                movie.plot,
                movie.director,
                movie.cast
            ).joinToString(separator = " ")
        )
    }

    private fun buildSubtitle(
        movie: Movie,
        typeLabel: String
    ): String {
        // Blank or null genre yields just the type label, for example "Película"; otherwise
        // "Película · Drama".
        val genre = movie.genre?.takeIf { it.isNotBlank() }

        return if (genre == null) {
            typeLabel
        } else {
            "$typeLabel · $genre"
        }
    }

    /**
     * Normaliza a forma NFD, minúsculas y sin espacios en los extremos.
     */
    private fun normalizeText(
        value: String
    ): String {
        // Example: "Acción " becomes NFD "Accio" plus a combining accent plus "n ", the regex
        // removes the accent, then lowercasing and trimming give "accion".
        return Normalizer
            .normalize(value, Normalizer.Form.NFD)
            .replace(DIACRITICS_REGEX, "")
            .lowercase(Locale.getDefault())
            .trim()
    }

    /**
     * Primero muestra coincidencias exactas.
     * Luego coincidencias donde el título empieza con la búsqueda.
     * Después cualquier coincidencia general.
     */
    private fun relevanceOrder(
        item: SearchItem,
        normalizedQuery: String
    ): Int {
        val normalizedTitle = normalizeText(item.title)

        // Query "matrix": title "Matrix" is 0, "Matrix Reloaded" is 1, "The Matrix" is 2. The
        // title is normalized here exactly like the query.
        return when {
            normalizedTitle == normalizedQuery -> 0
            normalizedTitle.startsWith(normalizedQuery) -> 1
            else -> 2
        }
    }

    private fun createStableId(
        movie: Movie,
        type: SearchItem.Type
    ): Long {
        // The type prefix keeps equal numeric ids in different catalogs apart, for example
        // "channel_42" and "movie_42". Series use seriesId, not streamId.
        val keyBase = when (type) {
            SearchItem.Type.CHANNEL -> "channel_${movie.streamId}"
            SearchItem.Type.MOVIE -> "movie_${movie.streamId}"
            SearchItem.Type.SERIES -> "series_${movie.seriesId}"
        }

        // The adapter receives the string hash widened to Long, not the raw id.
        return keyBase.hashCode().toLong()
    }

    private fun typeOrder(
        type: SearchItem.Type
    ): Int {
        return when (type) {
            SearchItem.Type.CHANNEL -> 0
            SearchItem.Type.MOVIE -> 1
            SearchItem.Type.SERIES -> 2
        }
    }

    private fun handleSearchItemClick(
        item: SearchItem
    ) {
        when (item.type) {
            SearchItem.Type.CHANNEL -> openChannel(item.content)
            SearchItem.Type.MOVIE -> showMovieDetails(item.content)
            SearchItem.Type.SERIES -> showSeriesDetails(item.content)
        }
    }

    private fun openChannel(
        channel: Movie
    ) {
        // A channel with a zero or negative id gets a toast and no player launch.
        if (channel.streamId <= 0) {
            Toast.makeText(
                this,
                "El canal no tiene un identificador válido",
                Toast.LENGTH_SHORT
            ).show()
            return
        }

        // Trailing slashes are removed from serverUrl so the path joins with a single separator,
        // giving base/live/username/password/streamId.
        val streamUrl = "${serverUrl.trimEnd('/')}/live/$username/$password/${channel.streamId}"

        val intent = Intent(this, PlayerActivity::class.java).apply {
            putExtra("STREAM_URL", streamUrl)
            putExtra("CHANNEL_NAME", channel.displayTitle)
            putExtra("CONTENT_TYPE", "LIVE")
        }

        startActivity(intent)
    }

    private fun showMovieDetails(
        movie: Movie
    ) {
        // The tag check stops repeated clicks from stacking a second details dialog.
        if (supportFragmentManager.findFragmentByTag("MovieDetailsDialog") != null) return

        MovieDetailsDialog
            .newInstance(movie)
            .show(supportFragmentManager, "MovieDetailsDialog")
    }

    private fun showSeriesDetails(
        series: Movie
    ) {
        if (series.seriesId <= 0) {
            Toast.makeText(
                this,
                "La serie no tiene un identificador válido",
                Toast.LENGTH_SHORT
            ).show()
            return
        }

        // The id is validated before the tag check, so an invalid series always shows its toast.
        if (supportFragmentManager.findFragmentByTag("SeriesDetailsDialog") != null) return

        SeriesDetailsDialog
            .newInstance(
                series = series,
                username = username,
                password = password,
                serverUrl = serverUrl
            )
            .show(supportFragmentManager, "SeriesDetailsDialog")
    }

    /**
     * Dialog callback: an item flagged as a series is sent to the series dialog instead of being
     * played as a movie.
     */
    override fun onPlayMovie(movie: Movie) {
        if (movie.isSeries) {
            showSeriesDetails(movie)
        } else {
            openMovie(movie)
        }
    }

    override fun onToggleFavorite(movie: Movie) {
        // The returned flag picks the message: true is reported as added, false as removed.
        val isAdded = favoritesManager.toggleFavorite(movie)

        val message = if (isAdded) {
            movie.displayTitle + " agregado a Favoritos"
        } else {
            movie.displayTitle + " eliminado de Favoritos"
        }

        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
    }

    override fun onEpisodeSelected(
        series: Movie,
        episode: Episode
    ) {
        openEpisode(series, episode)
    }

    private fun openMovie(
        movie: Movie
    ) {
        if (movie.streamId <= 0) {
            Toast.makeText(
                this,
                "La película no tiene un identificador válido",
                Toast.LENGTH_SHORT
            ).show()
            return
        }

        val base = serverUrl.trimEnd('/')

        // Example: " .mkv" is trimmed to ".mkv", loses its dot and gives "mkv". A null or blank
        // value falls back to "mp4".
        val extension = movie.containerExtension
            ?.trim()
            ?.removePrefix(".")
            ?.takeIf { it.isNotBlank() }
            ?: "mp4"

        val streamUrl = "$base/movie/$username/$password/${movie.streamId}.$extension"
        val contentKey = ContinueItem.createMovieKey(movie.streamId)
        // Progress is looked up under the movie key that is also passed to the player as
        // CONTENT_KEY.
        val savedProgress = continueWatchingManager.getItem(contentKey)

        val intent = Intent(this, PlayerActivity::class.java).apply {
            putExtra("STREAM_URL", streamUrl)
            putExtra("CHANNEL_NAME", movie.displayTitle)
            putExtra("CONTENT_TYPE", "MOVIE")
            putExtra("CONTENT_KEY", contentKey)
            putExtra("CONTENT_TITLE", movie.displayTitle)
            putExtra("MOVIE_ID", movie.streamId)
            putExtra("POSTER_URL", movie.posterUrl)
            putExtra("BACKDROP_URL", movie.backdropUrl)
            // With no saved progress the player starts at 0 ms.
            putExtra("START_POSITION_MS", savedProgress?.positionMs ?: 0L)
        }

        startActivity(intent)
    }

    private fun openEpisode(
        series: Movie,
        episode: Episode
    ) {
        if (episode.id <= 0) {
            Toast.makeText(
                this,
                "El episodio no tiene un identificador válido",
                Toast.LENGTH_SHORT
            ).show()
            return
        }

        // Same rule as for movies: trim, drop one leading dot, and fall back to "mp4" when blank.
        val extension = episode.extension
            ?.trim()
            ?.removePrefix(".")
            ?.takeIf { it.isNotBlank() }
            ?: "mp4"

        val streamUrl =
            "${serverUrl.trimEnd('/')}/series/$username/$password/${episode.id}.$extension"

        // A blank or null title is replaced by "Episodio" and the episode number before it is
        // cleaned.
        val rawEpisodeTitle = episode.title?.takeIf {
            it.isNotBlank()
        } ?: "Episodio ${episode.episodeNumber}"

        val readableTitle = cleanSeriesEpisodeTitle(
            rawTitle = rawEpisodeTitle,
            seriesTitle = series.displayTitle
        )

        // Progress is stored per series, not per episode, so the saved item may belong to another
        // episode.
        val contentKey = ContinueItem.createSeriesKey(series.seriesId)
        val savedProgress = continueWatchingManager.getItem(contentKey)

        // The saved position is resumed only when it was recorded for this episode id; any other
        // episode starts at 0 ms.
        val matchingProgress = savedProgress
            ?.takeIf { progress ->
                progress.episodeId == episode.id
            }

        val intent = Intent(this, PlayerActivity::class.java).apply {
            putExtra("STREAM_URL", streamUrl)
            putExtra("CHANNEL_NAME", series.displayTitle)
            putExtra("CONTENT_TYPE", "SERIES")
            putExtra("CONTENT_KEY", contentKey)
            putExtra("CONTENT_TITLE", series.displayTitle)

            putExtra("SERIES_TITLE", series.displayTitle)
            putExtra("SERIES_ID", series.seriesId)
            putExtra("EPISODE_ID", episode.id)
            putExtra("EPISODE_NUMBER", episode.episodeNumber)
            putExtra("SEASON_NUMBER", episode.season)
            putExtra("EPISODE_TITLE", readableTitle)

            putExtra("POSTER_URL", series.posterUrl)
            putExtra("BACKDROP_URL", series.backdropUrl)

            putExtra("START_POSITION_MS", matchingProgress?.positionMs ?: 0L)
        }

        startActivity(intent)
    }

    private fun cleanSeriesEpisodeTitle(
        rawTitle: String,
        seriesTitle: String
    ): String {
        // Example: series "Dark" and raw "Dark - Episodio 3 · Origen" lose "Dark - " here and
        // "Episodio 3 · " below, leaving "Origen".
        var title = rawTitle.trim()

        // Prefixes are tried in order, ": " form first, then " - ", then the bare series title,
        // each removal applied to the previous result.
        if (seriesTitle.isNotBlank()) {
            title = title
                .removePrefix(seriesTitle + ": ")
                .removePrefix(seriesTitle + " - ")
                .removePrefix(seriesTitle)
                .trim()
        }

        title = title.replace(
            Regex(
                pattern = "",
                option = RegexOption.IGNORE_CASE
            ),
            ""
        ).trim()

        // Removes a leading "Episodio" and number plus one optional separator, ignoring case, so
        // "episodio 12: Final" becomes "Final".
        title = title.replace(
            Regex(
                pattern = "^Episodio\\s+\\d+\\s*[-·:]?\\s*",
                option = RegexOption.IGNORE_CASE
            ),
            ""
        ).trim()

        return title
    }

    private fun configureInitialFocus() {
        // Posted so the focus request runs once the view is in the laid-out hierarchy, rather than
        // during onCreate.
        etSearch.post {
            etSearch.requestFocus()
        }
    }

    override fun onDestroy() {
        // Cancels a debounced or running search before the activity is torn down.
        searchJob?.cancel()
        super.onDestroy()
    }
}
