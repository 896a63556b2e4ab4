/*
 * Runs a TV-style screen for browsing a series catalog with a category list on the left and a
 * horizontally scrolling grid of posters three rows deep, all driven by the D-pad. On creation it
 * reads credentials from the launching intent, then loads series on a background dispatcher,
 * running one sync and reloading if nothing is stored yet. It takes categories from the server, or
 * builds them from the series when the server returns none, and keeps only those that have series.
 * Focusing a category or poster updates the title and description header. Selecting a poster opens
 * an actions dialog, then a details dialog, and finally the player activity with a stream URL and
 * a resume position. The two inner adapters hold no data source of their own; they call back into
 * the activity for counts, images and navigation.
 */
package com.ixrivik.player

import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.google.android.material.card.MaterialCardView
import com.ixrivik.player.continuewatching.ContinueItem
import com.ixrivik.player.continuewatching.ContinueWatchingManager
import com.ixrivik.player.database.repository.CatalogRepository
import com.ixrivik.player.database.sync.CatalogSyncManager
import com.ixrivik.player.favorites.FavoritesManager
import com.ixrivik.player.models.Category
import com.ixrivik.player.models.Movie
import com.ixrivik.player.models.series.Episode
import com.ixrivik.player.network.RetrofitClient
import com.ixrivik.player.server.ServerManager
import com.ixrivik.player.ui.dialogs.SeriesActionsDialog
import com.ixrivik.player.ui.dialogs.SeriesDetailsDialog

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Acts as the listener for both dialogs, so the episode, favorite and view-episodes callbacks come
 * back here instead of going through the fragments.
 */
class SeriesActivity :
    AppCompatActivity(),
    SeriesDetailsDialog.Listener,
    SeriesActionsDialog.Listener {
    /**
     * Holds the log tag and two synthetic category ids that are never real server ids.
     */
    companion object {
        private const val TAG = "IXRIVIK_SERIES"
        private const val ALL_CATEGORY_ID = "__ALL_SERIES__"
        /**
         * Stands in for series whose category id is null or blank when categories are built
         * locally.
         */
        private const val UNCATEGORIZED_ID = "__UNCATEGORIZED__"
    }

    /**
     * Filled from the intent extras in readSessionData; onCreate finishes the activity if either
     * value is blank after trimming.
     */
    internal var username = ""
    internal var password = ""
    /**
     * Resolved from ServerManager in onCreate and used both for category requests and for building
     * episode stream URLs.
     */
    internal lateinit var serverUrl: String

    internal lateinit var catalogRepository: CatalogRepository
    internal lateinit var catalogSyncManager: CatalogSyncManager
    private lateinit var favoritesManager: FavoritesManager
    private lateinit var continueWatchingManager: ContinueWatchingManager

    private lateinit var tvClock: TextView
    private lateinit var tvUsername: TextView
    private lateinit var tvExpiration: TextView
    private lateinit var tvSelectedTitle: TextView
    private lateinit var tvSelectedDescription: TextView
    private lateinit var rvSeriesCategories: RecyclerView
    private lateinit var rvSeriesRows: RecyclerView

    private lateinit var categoryAdapter: SeriesCategoryAdapter
    private lateinit var seriesRowsAdapter: SeriesRowsAdapter

    /**
     * Replaced as a whole list on each load and never mutated in place; every category count and
     * filter reads from it.
     */
    private var allSeries: List<Movie> = emptyList()
    private var seriesCategories: List<Category> = emptyList()
    /**
     * Starts on the "all" entry and is overwritten only when a category is clicked; focusing a
     * category alone does not change it.
     */
    private var selectedCategoryId: String = ALL_CATEGORY_ID

    /**
     * Runs on the main looper so the runnable can write to the clock TextView directly.
     */
    private val clockHandler = Handler(Looper.getMainLooper())
    /**
     * Re-posts itself every 30 seconds after updating, so one run starts an endless chain until
     * its callbacks are removed.
     */
    private val clockRunnable = object : Runnable {
        override fun run() {
            updateClock()
            clockHandler.postDelayed(this, 30_000)
        }
    }

    /**
     * Order matters here: managers are created before the session check, views are bound before
     * any configure step writes to them, and the catalog load comes last because it fills both
     * adapters.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_series)

        serverUrl = ServerManager.getServer(applicationContext)
        catalogRepository = CatalogRepository.getInstance(applicationContext)
        catalogSyncManager = CatalogSyncManager.getInstance(applicationContext)
        continueWatchingManager = ContinueWatchingManager(applicationContext)
        favoritesManager = FavoritesManager(applicationContext)

        readSessionData()

        // Returning right after finish skips view binding, the clock and loading, so none of the
        // lateinit views are touched for a session without credentials.
        if (username.isBlank() || password.isBlank()) {
            Toast.makeText(this, "Sesión no disponible", Toast.LENGTH_SHORT).show()
            finish()
            return
        }

        bindViews()
        configureUserInfo()
        configureInitialSeriesInfo()
        configureCategoriesRecycler()
        configureSeriesRowsRecycler()
        configureSystemUi()
        startClock()

        loadSeriesCatalog()
    }

    /**
     * Reapplies the immersive flags every time the activity comes back to the foreground, for
     * example after returning from the player.
     */
    override fun onResume() {
        super.onResume()
        configureSystemUi()
    }

    /**
     * Missing extras become empty strings, so the blank check in onCreate covers both an absent
     * extra and one that is only whitespace.
     */
    private fun readSessionData() {
        username = intent.getStringExtra("USERNAME")?.trim().orEmpty()
        password = intent.getStringExtra("PASSWORD")?.trim().orEmpty()
    }

    private fun bindViews() {
        tvClock = findViewById(R.id.tvSeriesClock)
        tvUsername = findViewById(R.id.tvSeriesUsername)
        tvExpiration = findViewById(R.id.tvSeriesExpiration)
        tvSelectedTitle = findViewById(R.id.tvSelectedSeriesTitle)
        tvSelectedDescription = findViewById(R.id.tvSelectedSeriesDescription)

        rvSeriesCategories = findViewById(R.id.rvSeriesCategories)
        rvSeriesRows = findViewById(R.id.rvSeriesRows)
    }

    private fun configureUserInfo() {
        // The fallback text cannot show in practice because onCreate has already finished the
        // activity when the username is blank.
        tvUsername.text = username.ifBlank { "Usuario" }
        tvExpiration.text = "Cuenta activa"
    }

    private fun configureInitialSeriesInfo() {
        tvSelectedTitle.text = "SERIES"
        tvSelectedDescription.text = "Selecciona una categoría"
    }

    /**
     * Focus only updates the header, while a click or an Enter key changes the selected category
     * and refills the poster grid.
     */
    private fun configureCategoriesRecycler() {
        categoryAdapter = SeriesCategoryAdapter(
            onCategoryFocused = { category ->
                onCategoryFocused(category)
            },
            onCategoryClicked = { category ->
                onCategorySelected(category)
            }
        )

        rvSeriesCategories.layoutManager = LinearLayoutManager(
            this,
            LinearLayoutManager.VERTICAL,
            false
        )
        rvSeriesCategories.adapter = categoryAdapter
        rvSeriesCategories.setHasFixedSize(false)
    }

    /**
     * Each adapter position is one vertical column of up to three posters, so a horizontal layout
     * manager gives a grid three rows tall that scrolls sideways.
     */
    private fun configureSeriesRowsRecycler() {
        seriesRowsAdapter = SeriesRowsAdapter(
            onSeriesFocused = { series ->
                showSeriesInfo(series)
            },
            onSeriesClicked = { series ->
                showSeriesActions(series)
            }
        )

        rvSeriesRows.layoutManager = LinearLayoutManager(
            this,
            LinearLayoutManager.HORIZONTAL,
            false
        )
        rvSeriesRows.adapter = seriesRowsAdapter
        rvSeriesRows.setHasFixedSize(false)
        // Turning off the item animator stops change animations from running when
        // notifyDataSetChanged rebuilds every column after a category switch.
        rvSeriesRows.itemAnimator = null
        // The recycler itself does not take focus, so D-pad focus lands on the poster cards inside
        // it.
        rvSeriesRows.isFocusable = false
        rvSeriesRows.clipChildren = true
        rvSeriesRows.clipToPadding = true
        // Clipping is also enabled up the parent chain, so a focused card scaled by
        // animatePosterFocus cannot draw outside the carousel area.
        enforceCarouselClipping(rvSeriesRows)
    }


    /**
     * Runs in lifecycleScope, so the work is cancelled with the activity; disk and network calls
     * switch to Dispatchers.IO and every view update happens back on the main thread.
     */
    private fun loadSeriesCatalog() {
        lifecycleScope.launch {
            try {
                tvSelectedTitle.text = "SERIES"
                tvSelectedDescription.text = "Cargando catálogo..."

                // Tries local storage first; the sync below runs only when this first read comes
                // back empty.
                allSeries = withContext(Dispatchers.IO) {
                    loadAllSeries()
                }

                if (allSeries.isEmpty()) {
                    tvSelectedDescription.text = "Preparando catálogo de series..."

                    Log.d(TAG, "Room de series vacío. Esperando sincronización inicial...")

                    // Runs one sync and reads again; the result is only logged, so success is
                    // judged by whether the second read finds any series.
                    val syncResult = withContext(Dispatchers.IO) {
                        syncCatalog()
                    }

                    Log.d(TAG, "Sincronización inicial terminada: $syncResult")

                    allSeries = withContext(Dispatchers.IO) {
                        loadAllSeries()
                    }
                }

                Log.d(TAG, "Series Room=${allSeries.size}")

                // If the catalog is still empty after the sync, the screen keeps empty lists and
                // stops here without retrying.
                if (allSeries.isEmpty()) {
                    tvSelectedTitle.text = "SERIES"
                    tvSelectedDescription.text = "El catálogo todavía no está disponible"

                    Toast.makeText(
                        this@SeriesActivity,
                        "No se encontraron series. Intenta nuevamente en unos segundos.",
                        Toast.LENGTH_SHORT
                    ).show()

                    return@launch
                }

                // The server list wins whenever it has at least one entry; otherwise categories
                // are derived from the category ids on the loaded series.
                val serverCategories = withContext(Dispatchers.IO) {
                    fetchServerCategories()
                }

                val sourceCategories = if (serverCategories.isNotEmpty()) {
                    serverCategories
                } else {
                    buildLocalSeriesCategories(allSeries)
                }

                // Drops categories with no matching series, so every entry shown has at least one
                // poster behind it.
                val visibleCategories = filterCategoriesWithSeries(
                    categories = sourceCategories,
                    series = allSeries
                )

                seriesCategories = buildList {
                    add(
                        Category(
                            categoryId = ALL_CATEGORY_ID,
                            categoryName = "TODOS"
                        )
                    )
                    addAll(visibleCategories)
                }

                // The category list is filled before the grid, so position 0 exists when focus is
                // requested below.
                categoryAdapter.submitList(seriesCategories)

                tvSelectedTitle.text = "SERIES"
                tvSelectedDescription.text = "${allSeries.size} series disponibles"

                // Shows every series without moving focus, so the initial focus goes to the
                // category column.
                showSeriesForCategory(
                    categoryId = ALL_CATEGORY_ID,
                    moveFocusToSeries = false
                )

                // Posted because the category rows are only laid out after submitList, so the view
                // holder for position 0 is not available right away.
                rvSeriesCategories.post {
                    rvSeriesCategories
                        .findViewHolderForAdapterPosition(0)
                        ?.itemView
                        ?.requestFocus()
                }
            } catch (error: Exception) {
                // Any exception thrown while loading, syncing or building categories ends here and
                // leaves the header showing an error message.
                Log.e(TAG, "Error cargando catálogo de series", error)

                tvSelectedTitle.text = "SERIES"
                tvSelectedDescription.text = "No se pudo cargar el catálogo"

                Toast.makeText(
                    this@SeriesActivity,
                    "No se pudieron cargar las series",
                    Toast.LENGTH_SHORT
                ).show()
            }
        }
    }

    /**
     * Returns an empty list on a non-2xx status, on a null body or on any thrown exception, so
     * callers only need to check for emptiness to choose a fallback.
     */
    internal suspend fun loadServerSeriesCategories(): List<Category> {
        return try {
            val response = RetrofitClient.getApiService(serverUrl)
                .getSeriesCategories(
                    username = username,
                    password = password
                )

            if (response.isSuccessful) {
                response.body().orEmpty()
            } else {
                Log.w(TAG, "getSeriesCategories HTTP ${response.code()}")
                emptyList()
            }
        } catch (error: Exception) {
            Log.w(TAG, "No se pudieron obtener categorías de series", error)
            emptyList()
        }
    }

    // Activa el recorte en el recycler y en todos sus contenedores.
    private fun enforceCarouselClipping(recyclerView: RecyclerView) {
        recyclerView.clipChildren = true
        recyclerView.clipToPadding = true

        // Climbs the view hierarchy until it reaches a parent that is not a ViewGroup, which is
        // the top of the window's view tree.
        var parent = recyclerView.parent
        while (parent is ViewGroup) {
            parent.clipChildren = true
            parent.clipToPadding = true
            parent = parent.parent
        }
    }

    /**
     * Produces one category per distinct id in first-seen order; for example ids "5", null, "5",
     * "9" give "CATEGORÍA 5", "SIN CATEGORÍA", "CATEGORÍA 9".
     */
    private fun buildLocalSeriesCategories(
        series: List<Movie>
    ): List<Category> {
        return series
            .map { item ->
                item.categoryId
                    ?.takeIf { id -> id.isNotBlank() }
                    ?: UNCATEGORIZED_ID
            }
            .distinct()
            .map { id ->
                Category(
                    categoryId = id,
                    categoryName = if (id == UNCATEGORIZED_ID) {
                        "SIN CATEGORÍA"
                    } else {
                        "CATEGORÍA $id"
                    }
                )
            }
    }

    /**
     * Matching is by exact id string, and series with a null or blank category id contribute no id
     * to the set.
     */
    private fun filterCategoriesWithSeries(
        categories: List<Category>,
        series: List<Movie>
    ): List<Category> {
        // With no series there is nothing to match, so even a non-empty category list gives an
        // empty result.
        if (series.isEmpty()) return emptyList()

        val availableCategoryIds = series
            .mapNotNull { item ->
                item.categoryId?.takeIf { id -> id.isNotBlank() }
            }
            .toSet()

        // Keeps the order of the incoming categories; it only removes entries.
        return categories.filter { category ->
            category.categoryId in availableCategoryIds
        }
    }

    /**
     * Updates only the header text; the poster grid still shows whichever category was last
     * clicked.
     */
    private fun onCategoryFocused(category: Category) {
        val count = countSeriesForCategory(category.categoryId)

        tvSelectedTitle.text = category.categoryName

        tvSelectedDescription.text = if (category.categoryId == ALL_CATEGORY_ID) {
            "$count series disponibles"
        } else {
            "$count series en esta categoría"
        }
    }

    /**
     * The adapter gets the new id first so every row can repaint its selected highlight before the
     * grid is refilled.
     */
    private fun onCategorySelected(category: Category) {
        selectedCategoryId = category.categoryId
        categoryAdapter.setSelectedCategory(selectedCategoryId)

        val count = countSeriesForCategory(selectedCategoryId)

        tvSelectedTitle.text = category.categoryName
        tvSelectedDescription.text = "$count series"

        Log.d(
            TAG,
            "Categoría seleccionada: ${category.categoryName} | id=${category.categoryId} | series=$count"
        )

        showSeriesForCategory(
            categoryId = selectedCategoryId,
            moveFocusToSeries = true
        )
    }

    /**
     * Refills the grid for the given id; focus moves into the posters only for a user selection
     * and only when there is at least one poster to receive it.
     */
    private fun showSeriesForCategory(
        categoryId: String,
        moveFocusToSeries: Boolean
    ) {
        val seriesForCategory = getSeriesForCategory(categoryId)

        seriesRowsAdapter.submitItems(seriesForCategory)

        // The column count in the log is a ceiling division by three; for example 7 series give (7
        // + 2) / 3 = 3 columns, matching the chunks built by submitItems.
        Log.d(
            TAG,
            "Carrusel 3 filas sincronizadas | categoría=$categoryId | total=${seriesForCategory.size} | columnas=${(seriesForCategory.size + 2) / 3}"
        )

        if (moveFocusToSeries && seriesForCategory.isNotEmpty()) {
            // The 120 ms delay gives the rebuilt columns time to be laid out before the adapter
            // looks up the view holder at position 0.
            rvSeriesRows.postDelayed(
                {
                    seriesRowsAdapter.requestFirstSeriesFocus(rvSeriesRows)
                },
                120
            )
        }
    }

    private fun splitIntoThreeRows(
        series: List<Movie>
    ): List<List<Movie>> {
        val topRow = mutableListOf<Movie>()
        val middleRow = mutableListOf<Movie>()
        val bottomRow = mutableListOf<Movie>()

        series.forEachIndexed { index, item ->
            when (index % 3) {
                0 -> topRow.add(item)
                1 -> middleRow.add(item)
                else -> bottomRow.add(item)
            }
        }

        return listOf(topRow, middleRow, bottomRow)
    }

    /**
     * A plot that is null, blank or only whitespace shows a fixed placeholder instead.
     */
    private fun showSeriesInfo(series: Movie) {
        tvSelectedTitle.text = series.displayTitle

        tvSelectedDescription.text = series.plot
            ?.trim()
            ?.takeIf { it.isNotBlank() }
            ?: "Sin descripción disponible"
    }

    /**
     * Called from the actions dialog; it routes to the same checks used for opening the details
     * dialog.
     */
    override fun onViewSeriesEpisodes(series: Movie) {
        showSeriesDetails(series)
    }

    override fun onToggleSeriesFavorite(series: Movie) {
        // The returned Boolean is treated as true when the series was added and false when it was
        // removed, and only the toast text depends on it.
        val added = favoritesManager.toggleFavorite(series)

        val message = if (added) {
            "${series.displayTitle} agregado a Favoritos"
        } else {
            "${series.displayTitle} eliminado de Favoritos"
        }

        Toast.makeText(
            this,
            message,
            Toast.LENGTH_SHORT
        ).show()
    }

    /**
     * The tag check stops a repeated click or Enter key from stacking a second actions dialog
     * while one is already showing.
     */
    private fun showSeriesActions(series: Movie) {
        if (supportFragmentManager.findFragmentByTag("SeriesActionsDialog") != null) {
            return
        }

        // A favorite counts only if it is marked as a series and has the same seriesId, so a movie
        // favorite with a matching number does not count.
        val isFavorite = favoritesManager
            .getFavorites()
            .any { item ->
                item.isSeries && item.seriesId == series.seriesId
            }

        SeriesActionsDialog
            .newInstance(
                series = series,
                isFavorite = isFavorite
            )
            .show(
                supportFragmentManager,
                "SeriesActionsDialog"
            )
    }

    private fun showSeriesDetails(series: Movie) {
        // Series with an id of zero or less cannot be opened, since the details dialog is keyed by
        // seriesId.
        if (series.seriesId <= 0) {
            Toast.makeText(
                this,
                "Serie no disponible",
                Toast.LENGTH_SHORT
            ).show()

            return
        }

        // Same tag guard as the actions dialog, so only one details dialog can exist at a time.
        if (supportFragmentManager.findFragmentByTag("SeriesDetailsDialog") != null) {
            return
        }

        SeriesDetailsDialog
            .newInstance(
                series = series,
                username = username,
                password = password,
                serverUrl = serverUrl
            )
            .show(
                supportFragmentManager,
                "SeriesDetailsDialog"
            )
    }

    override fun onEpisodeSelected(
        series: Movie,
        episode: Episode
    ) {
        openEpisode(
            series = series,
            episode = episode
        )
    }

    /**
     * Builds the stream URL, a display title and a resume position, and starts the player with
     * them; invalid episode ids stop with a toast before any of that.
     */
    private fun openEpisode(
        series: Movie,
        episode: Episode
    ) {
        if (episode.id <= 0) {
            Toast.makeText(
                this,
                "Episodio no disponible",
                Toast.LENGTH_SHORT
            ).show()

            return
        }

        // Normalizes the extension, so " .mkv" becomes "mkv", while a null or blank value falls
        // back to "mp4".
        val extension = episode.extension
            ?.trim()
            ?.removePrefix(".")
            ?.takeIf { it.isNotBlank() }
            ?: "mp4"

        // Trailing slashes are stripped from the server first, so a server ending in "/" still
        // produces a single slash before "series".
        val streamUrl =
            "${serverUrl.trim().trimEnd('/')}/series/" +
                    "$username/$password/${episode.id}.$extension"

        // An untitled episode falls back to its number, for example "Episodio 3".
        val episodeTitle = episode.title
            ?.trim()
            ?.takeIf { it.isNotBlank() }
            ?: "Episodio ${episode.episodeNumber}"

        // The key is built from the series id alone, so one continue-watching entry per series is
        // shared by all of its episodes.
        val continueKey = ContinueItem.createSeriesKey(series.seriesId)

        // The stored entry may belong to a different episode of the same series, which is why the
        // resume position below also compares episode ids.
        val existing = continueWatchingManager
            .getItem(continueKey)

        Log.d(
            TAG,
            "Abriendo episodio | seriesId=${series.seriesId} | episodeId=${episode.id} | name=${series.displayTitle}"
        )

        // Passes the series title under several keys along with series, episode and image data, so
        // the player has enough to describe and save the item.
        val intent = Intent(
            this,
            PlayerActivity::class.java
        ).apply {
            putExtra(
                "STREAM_URL",
                streamUrl
            )

            putExtra(
                "CHANNEL_NAME",
                series.displayTitle
            )

            putExtra(
                "CONTENT_TYPE",
                "SERIES"
            )

            putExtra(
                "CONTENT_KEY",
                continueKey
            )

            putExtra(
                "CONTENT_TITLE",
                series.displayTitle
            )

            putExtra(
                "SERIES_TITLE",
                series.displayTitle
            )

            putExtra(
                "SERIES_ID",
                series.seriesId
            )

            putExtra(
                "EPISODE_ID",
                episode.id
            )

            putExtra(
                "EPISODE_NUMBER",
                episode.episodeNumber
            )

            putExtra(
                "SEASON_NUMBER",
                episode.season
            )

            putExtra(
                "EPISODE_TITLE",
                episodeTitle
            )

            putExtra(
                "POSTER_URL",
                series.posterUrl
            )

            putExtra(
                "BACKDROP_URL",
                series.backdropUrl
            )

            // Resumes only when the stored entry is for this exact episode; picking another
            // episode of the same series starts at 0.
            putExtra(
                "START_POSITION_MS",
                if (existing != null && existing.episodeId == episode.id) {
                    existing.positionMs
                } else {
                    0L
                }
            )
        }

        startActivity(intent)
    }

    /**
     * For a real category only exact id matches count, so series with a null category id are
     * counted only under "all".
     */
    private fun countSeriesForCategory(categoryId: String): Int {
        if (categoryId == ALL_CATEGORY_ID) {
            return allSeries.size
        }

        return allSeries.count { item ->
            item.categoryId == categoryId
        }
    }

    /**
     * The "all" list is sorted while a single category keeps the stored order, and both return a
     * new list without changing allSeries.
     */
    private fun getSeriesForCategory(categoryId: String): List<Movie> {
        if (categoryId == ALL_CATEGORY_ID) {
            // Sort keys in order: items that have both a usable title and any image come first,
            // then items with a poster, then items with a plot, and ties are alphabetical ignoring
            // case. For example, a titled series with only a cover still comes before one titled
            // "Sin título" that has a poster.
            return allSeries.sortedWith(
                compareByDescending<Movie> { item ->
                    val hasTitle = item.displayTitle
                        .trim()
                        .isNotBlank() &&
                            !item.displayTitle.equals(
                                "Sin título",
                                ignoreCase = true
                            )

                    val hasImage = cleanImageUrl(item.posterUrl) != null ||
                            cleanImageUrl(item.cover) != null ||
                            cleanImageUrl(item.backdropUrl) != null

                    hasTitle && hasImage
                }.thenByDescending { item ->
                    cleanImageUrl(item.posterUrl) != null
                }.thenByDescending { item ->
                    !item.plot.isNullOrBlank()
                }.thenBy { item ->
                    item.displayTitle
                        .lowercase()
                }
            )
        }

        return allSeries.filter { item ->
            item.categoryId == categoryId
        }
    }

    /**
     * Removing pending callbacks first means a second call restarts the 30-second chain instead of
     * running two chains at once.
     */
    private fun startClock() {
        clockHandler.removeCallbacks(clockRunnable)
        clockRunnable.run()
    }

    /**
     * A new formatter is created on each tick and uses the device locale with a 24-hour pattern.
     */
    private fun updateClock() {
        val formatter = SimpleDateFormat(
            "HH:mm",
            Locale.getDefault()
        )

        tvClock.text = formatter.format(Date())
    }

    /**
     * Uses the deprecated flag API; IMMERSIVE_STICKY lets the bars reappear briefly on a swipe and
     * hide again on their own.
     */
    @Suppress("DEPRECATION")
    private fun configureSystemUi() {
        window.decorView.systemUiVisibility =
            View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                    View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                    View.SYSTEM_UI_FLAG_FULLSCREEN or
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
    }

    /**
     * Intercepts Back at the activity level before any view sees it, so Back always closes this
     * screen, even from inside the poster grid.
     */
    override fun dispatchKeyEvent(
        event: KeyEvent
    ): Boolean {
        // Only the key-down event is consumed, so finish is called once per press instead of once
        // for down and once for up.
        if (
            event.action == KeyEvent.ACTION_DOWN &&
            event.keyCode == KeyEvent.KEYCODE_BACK
        ) {
            finish()

            return true
        }

        return super.dispatchKeyEvent(event)
    }

    /**
     * Stops the clock chain so the handler does not keep posting updates to a destroyed activity.
     */
    override fun onDestroy() {
        clockHandler.removeCallbacks(clockRunnable)

        super.onDestroy()
    }

    /**
     * Uses the first usable image among poster, cover and backdrop, then the app logo, which also
     * serves as the placeholder and error image.
     */
    private fun loadPoster(
        poster: ImageView,
        series: Movie
    ) {
        val source: Any = cleanImageUrl(series.posterUrl)
            ?: cleanImageUrl(series.cover)
            ?: cleanImageUrl(series.backdropUrl)
            ?: R.drawable.logo_ixrivik

        Glide.with(poster.context)
            .load(source)
            .placeholder(R.drawable.logo_ixrivik)
            .error(R.drawable.logo_ixrivik)
            .fitCenter()
            .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
            .into(poster)
    }

    /**
     * Unescapes JSON-style slashes, trims, and returns null for blank input; for example "
     * a\/b.jpg " becomes "a/b.jpg", and "  " becomes null.
     */
    internal fun cleanImageUrl(url: String?): String? {
        return url
            ?.replace("\\/", "/")
            ?.trim()
            ?.takeIf { it.isNotBlank() }
    }

    /**
     * Scales a focused card to 107% and raises it 10dp with a thicker white stroke; losing focus
     * restores scale 1, no lift, and a faint 1dp stroke.
     */
    private fun animatePosterFocus(
        card: MaterialCardView,
        hasFocus: Boolean
    ) {
        val scale = if (hasFocus) 1.07f else 1f

        // Cancels any running animation first, so quick D-pad moves cannot leave a card stuck
        // partway between two scales.
        card.animate().cancel()
        card.animate()
            .scaleX(scale)
            .scaleY(scale)
            .translationZ(if (hasFocus) dp(10).toFloat() else 0f)
            .setDuration(140)
            .start()

        card.strokeWidth = if (hasFocus) dp(2) else dp(1)
        card.strokeColor = if (hasFocus) Color.WHITE else Color.parseColor("#22FFFFFF")
    }

    /**
     * Truncates toward zero; at a density of 2.0, dp(10) is 20 pixels, and at 1.5, dp(3) is 4
     * pixels.
     */
    private fun dp(value: Int): Int {
        return (value * resources.displayMetrics.density).toInt()
    }

    /**
     * Builds its rows in code as plain TextViews and repaints every row whenever the list or the
     * selected id changes.
     */
    private inner class SeriesCategoryAdapter(
        private val onCategoryFocused: (Category) -> Unit,
        private val onCategoryClicked: (Category) -> Unit
    ) : RecyclerView.Adapter<SeriesCategoryAdapter.CategoryViewHolder>() {

        private var items: List<Category> = emptyList()
        /**
         * Mirrors the activity's selectedCategoryId so that rows can draw the selected highlight
         * without calling back into the activity.
         */
        private var selectedId: String = ALL_CATEGORY_ID

        /**
         * Replaces the whole list and redraws all rows, since the adapter has no diffing.
         */
        fun submitList(newItems: List<Category>) {
            items = newItems
            notifyDataSetChanged()
        }

        /**
         * Every row is redrawn because the old and new selected rows may be anywhere in the list.
         */
        fun setSelectedCategory(categoryId: String) {
            selectedId = categoryId
            notifyDataSetChanged()
        }

        override fun onCreateViewHolder(
            parent: ViewGroup,
            viewType: Int
        ): CategoryViewHolder {
            val textView = TextView(parent.context).apply {
                layoutParams = RecyclerView.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    dp(58)
                ).apply {
                    bottomMargin = dp(6)
                }

                gravity = Gravity.CENTER_VERTICAL
                setPadding(
                    dp(16),
                    0,
                    dp(12),
                    0
                )

                setTextColor(Color.WHITE)
                textSize = 15f

                // Focusable for the D-pad but not in touch mode, so a tap clicks the row without
                // leaving it focused.
                isFocusable = true
                isFocusableInTouchMode = false
                isClickable = true
            }

            return CategoryViewHolder(textView)
        }

        override fun onBindViewHolder(
            holder: CategoryViewHolder,
            position: Int
        ) {
            holder.bind(items[position])
        }

        override fun getItemCount(): Int {
            return items.size
        }

        inner class CategoryViewHolder(
            private val textView: TextView
        ) : RecyclerView.ViewHolder(textView) {

            /**
             * Listeners are replaced on every bind and capture this category, so a recycled row
             * never reports the category it showed before.
             */
            fun bind(category: Category) {
                textView.text = category.categoryName

                // Reads the view's current focus because a row can be rebound while it still holds
                // focus, for example after setSelectedCategory triggers a redraw.
                updateBackground(
                    isFocused = textView.hasFocus(),
                    isSelected = category.categoryId == selectedId
                )

                textView.setOnFocusChangeListener { _, hasFocus ->
                    updateBackground(
                        isFocused = hasFocus,
                        isSelected = category.categoryId == selectedId
                    )

                    if (hasFocus) {
                        onCategoryFocused(category)
                    }
                }

                textView.setOnClickListener {
                    onCategoryClicked(category)
                }

                // Enter and D-pad center are handled on key-down and consumed, so the click
                // callback runs once per press.
                textView.setOnKeyListener { _, keyCode, event ->
                    if (event.action != KeyEvent.ACTION_DOWN) {
                        return@setOnKeyListener false
                    }

                    when (keyCode) {
                        KeyEvent.KEYCODE_DPAD_CENTER,
                        KeyEvent.KEYCODE_ENTER -> {
                            onCategoryClicked(category)
                            true
                        }

                        else -> false
                    }
                }
            }

            /**
             * Builds a fresh drawable each time; focus takes priority over selection, so a focused
             * row that is also selected shows the focused style.
             */
            private fun updateBackground(
                isFocused: Boolean,
                isSelected: Boolean
            ) {
                textView.background = GradientDrawable().apply {
                    cornerRadius = dp(12).toFloat()

                    when {
                        isFocused -> {
                            setColor(Color.parseColor("#7C2DF2"))
                            setStroke(
                                dp(2),
                                Color.parseColor("#66B7FF")
                            )
                        }

                        isSelected -> {
                            setColor(Color.parseColor("#5524106F"))
                            setStroke(
                                dp(1),
                                Color.parseColor("#704D8CFF")
                            )
                        }

                        else -> {
                            setColor(Color.TRANSPARENT)
                        }
                    }
                }
            }
        }
    }

    /**
     * Groups the series into chunks of three; position i in the incoming list ends up in column i
     * / 3, cell i % 3.
     */
    private inner class SeriesRowsAdapter(
        private val onSeriesFocused: (Movie) -> Unit,
        private val onSeriesClicked: (Movie) -> Unit
    ) : RecyclerView.Adapter<SeriesRowsAdapter.ColumnViewHolder>() {

        /**
         * Only the last chunk can hold fewer than three series; for example 7 items give chunks of
         * 3, 3 and 1.
         */
        private var columns: List<List<Movie>> = emptyList()

        fun submitItems(items: List<Movie>) {
            columns = items.chunked(3)
            notifyDataSetChanged()
        }

        /**
         * Every column is created with exactly three cards, and bind hides the cards that have no
         * series.
         */
        override fun onCreateViewHolder(
            parent: ViewGroup,
            viewType: Int
        ): ColumnViewHolder {
            // Screens narrower than 540dp on their smallest side get the smaller column, card and
            // gap sizes.
            val compact = resources
                .configuration
                .smallestScreenWidthDp < 540
            val columnWidthDp = if (compact) 73 else 97
            val cardWidthDp = if (compact) 64 else 88
            val cardHeightDp = if (compact) 96 else 132
            val verticalGapDp = if (compact) 3 else 5
            val startGapDp = if (compact) 3 else 4

            val column = LinearLayout(parent.context).apply {
                orientation = LinearLayout.VERTICAL

                layoutParams = RecyclerView.LayoutParams(
                    dp(columnWidthDp),
                    ViewGroup.LayoutParams.MATCH_PARENT
                ).apply {
                    marginEnd = dp(2)
                }

                clipChildren = true
                clipToPadding = true
                // Lets the cards inside a column take focus before the column itself would.
                descendantFocusability = ViewGroup.FOCUS_AFTER_DESCENDANTS
            }

            // Each cell is a card that holds one poster image stretched to fill it; the card clips
            // the image to its rounded outline.
            val cells = List(3) { index ->
                val card = MaterialCardView(parent.context).apply {
                    layoutParams = LinearLayout.LayoutParams(
                        dp(cardWidthDp),
                        dp(cardHeightDp)
                    ).apply {
                        bottomMargin = dp(verticalGapDp)
                        marginStart = dp(startGapDp)
                    }

                    radius = dp(10).toFloat()
                    cardElevation = dp(3).toFloat()
                    strokeWidth = dp(1)
                    strokeColor = Color.parseColor("#22FFFFFF")
                    setCardBackgroundColor(Color.parseColor("#22000000"))

                    isFocusable = true
                    isFocusableInTouchMode = false
                    isClickable = true
                    clipToOutline = true
                }

                val poster = ImageView(parent.context).apply {
                    layoutParams = ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT
                    )

                    scaleType = ImageView.ScaleType.FIT_CENTER
                    adjustViewBounds = true
                }

                card.addView(poster)
                column.addView(card)

                PosterCell(
                    card = card,
                    poster = poster
                )
            }

            return ColumnViewHolder(
                itemView = column,
                cells = cells
            )
        }

        override fun onBindViewHolder(
            holder: ColumnViewHolder,
            position: Int
        ) {
            // Each column receives its chunk of up to three series from the list built in
            // submitItems.
            holder.bind(columns[position])
        }

        override fun getItemCount(): Int {
            return columns.size
        }

        /**
         * Scrolls first so that column 0 gets laid out, then posts the lookup, because its view
         * holder can be null until the next layout pass.
         */
        fun requestFirstSeriesFocus(parentRecycler: RecyclerView) {
            parentRecycler.scrollToPosition(0)

            parentRecycler.post {
                (parentRecycler.findViewHolderForAdapterPosition(0) as? ColumnViewHolder)
                    ?.requestFirstFocus()
            }
        }

        /**
         * Clears images and resets the focus transform before the holder returns to the pool, so a
         * reused column does not show a stale poster or an enlarged card.
         */
        override fun onViewRecycled(
            holder: ColumnViewHolder
        ) {
            holder.recycle()

            super.onViewRecycled(holder)
        }

        inner class ColumnViewHolder(
            itemView: View,
            private val cells: List<PosterCell>
        ) : RecyclerView.ViewHolder(itemView) {

            fun bind(
                items: List<Movie>
            ) {
                // Cells past the end of a short chunk are hidden instead of removed, keeping the
                // three-row layout aligned in the last column.
                cells.forEachIndexed { index, cell ->
                    val series = items.getOrNull(index)

                    // An empty cell is made INVISIBLE so it keeps its space, and non-focusable so
                    // D-pad navigation skips it; its listeners are cleared so the previous series
                    // cannot be triggered.
                    if (series == null) {
                        Glide.with(cell.poster.context)
                            .clear(cell.poster)

                        cell.card.visibility = View.INVISIBLE
                        cell.card.isFocusable = false
                        cell.card.isClickable = false

                        cell.card
                            .setOnFocusChangeListener(null)

                        cell.card
                            .setOnClickListener(null)

                        cell.card
                            .setOnKeyListener(null)

                        return@forEachIndexed
                    }

                    // Re-enables everything an earlier bind may have turned off when this holder
                    // last showed a short column.
                    cell.card.visibility = View.VISIBLE
                    cell.card.isFocusable = true
                    cell.card.isFocusableInTouchMode = false
                    cell.card.isClickable = true

                    loadPoster(
                        poster = cell.poster,
                        series = series
                    )

                    // Focus both animates the card and updates the activity header with this
                    // series' title and plot.
                    cell.card.setOnFocusChangeListener { _, hasFocus ->
                        animatePosterFocus(
                            card = cell.card,
                            hasFocus = hasFocus
                        )

                        if (hasFocus) {
                            onSeriesFocused(series)
                        }
                    }

                    cell.card.setOnClickListener {
                        onSeriesClicked(series)
                    }

                    // Consuming Enter and D-pad center on key-down makes them open the actions
                    // dialog once per press, the same as a click.
                    cell.card.setOnKeyListener { _, keyCode, event ->
                        if (event.action != KeyEvent.ACTION_DOWN) {
                            return@setOnKeyListener false
                        }

                        when (keyCode) {
                            KeyEvent.KEYCODE_DPAD_CENTER,
                            KeyEvent.KEYCODE_ENTER -> {
                                onSeriesClicked(series)
                                true
                            }

                            else -> false
                        }
                    }
                }
            }

            /**
             * Focuses the first visible card, which is the top cell of the column whenever the
             * column is not empty.
             */
            fun requestFirstFocus() {
                cells.firstOrNull { cell ->
                    cell.card.visibility == View.VISIBLE
                }?.card?.requestFocus()
            }

            /**
             * Resets the scale and lift directly after cancelling, since a cancelled animation
             * leaves the card at whatever values it had reached.
             */
            fun recycle() {
                cells.forEach { cell ->
                    Glide.with(cell.poster.context)
                        .clear(cell.poster)

                    cell.card.animate().cancel()
                    cell.card.scaleX = 1f
                    cell.card.scaleY = 1f
                    cell.card.translationZ = 0f
                }
            }
        }

        /**
         * Pairs each card with its image view so bind and recycle can reach both without looking
         * up children.
         */
        private inner class PosterCell(
            val card: MaterialCardView,
            val poster: ImageView
        )
    }
}
