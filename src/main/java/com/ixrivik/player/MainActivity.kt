package com.ixrivik.player

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import coil.load
import com.ixrivik.player.continuewatching.ContinueItem
import com.ixrivik.player.continuewatching.ContinueWatchingManager
import com.ixrivik.player.database.repository.CatalogRepository
import com.ixrivik.player.database.sync.CatalogSyncManager
import com.ixrivik.player.database.sync.CatalogSyncManager.SyncResult
import com.ixrivik.player.databinding.ActivityHomeBinding
import com.ixrivik.player.favorites.FavoritesManager
import com.ixrivik.player.health.ContentHealthManager
import com.ixrivik.player.health.MovieHealthScanner
import com.ixrivik.player.models.Category
import com.ixrivik.player.models.Movie
import com.ixrivik.player.server.ServerManager
import com.ixrivik.player.session.SessionGuardian
import com.ixrivik.player.session.SessionManager
import com.ixrivik.player.sports.SportsEvent
import com.ixrivik.player.sports.SportsHomeAdapter
import com.ixrivik.player.sports.SportsHomeMobileAdapter
import com.ixrivik.player.sports.SportsRepository
import com.ixrivik.player.ui.adapters.CategoryAdapter
import com.ixrivik.player.ui.dialogs.MovieDetailsDialog
import com.ixrivik.player.ui.dialogs.SeriesDetailsDialog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class MainActivity : AppCompatActivity(), MovieDetailsDialog.Listener, SeriesDetailsDialog.Listener {

    private enum class ContentType {
        LIVE,
        VOD,
        SERIES
    }

    companion object {
        private const val CONTINUE_CATEGORY_ID = "continue_watching"
        private const val HOME_POPULAR_MOVIES_CATEGORY_ID = "home_popular_movies"
        private const val HOME_POPULAR_SERIES_CATEGORY_ID = "home_popular_series"
        private const val HOME_PREMIUM_CATEGORY_ID = "home_premium_channels"
        private const val OTHER_CATEGORY_ID = "__IXRIVIK_OTHER__"
        private const val UNCATEGORIZED_ID = "uncategorized"
        private const val HOME_ITEMS_PER_ROW = 20
        private const val MOVIE_SCANNER_BATCH_PAUSE_MS = 5_000L
        private const val MOVIE_SCANNER_IDLE_WAIT_MS = 60_000L
        private const val MOVIE_SCANNER_PAUSED_WAIT_MS = 5_000L
        private const val SPORTS_HOME_CACHE_MS = 5 * 60 * 1000L
        private const val SESSION_VALIDATION_INTERVAL_MS = 10 * 60 * 1000L
        private const val MINIMUM_VALIDATION_INTERVAL_MS = 30 * 1000L
        private const val SESSION_TAG = "IXRIVIK_SESSION"

        private val HOME_PREMIUM_CATEGORY_KEYWORDS = listOf(
            "PREMIUM",
            "VIP",
            "PPV",
            "PAY PER VIEW",
            "DEPORTES PREMIUM",
            "SPORTS PREMIUM"
        )

        private val HOME_PREMIUM_CHANNEL_KEYWORDS = listOf(
            "HBO",
            "CINEMAX",
            "ESPN",
            "FOX SPORTS",
            "TUDN",
            "DAZN",
            "SKY SPORTS",
            "NFL",
            "NBA",
            "MLB",
            "PPV",
            "PREMIUM"
        )

        // Películas cuyos metadatos se registran para diagnóstico.
        private val METADATA_DIAG_MOVIE_IDS = listOf(
            1_108_256,
            1_108_258,
            1_108_261
        )
    }

    private lateinit var binding: ActivityHomeBinding

    private val tag = "IXRIVIK_MAIN"

    private lateinit var serverUrl: String
    private var username = ""
    private var password = ""

    private lateinit var sessionManager: SessionManager
    private lateinit var sessionGuardian: SessionGuardian
    private lateinit var favoritesManager: FavoritesManager
    private var continueWatchingManager: ContinueWatchingManager? = null
    private lateinit var catalogSyncManager: CatalogSyncManager
    private lateinit var catalogRepository: CatalogRepository
    private lateinit var contentHealthManager: ContentHealthManager
    private lateinit var movieHealthScanner: MovieHealthScanner
    private var movieHealthScanStarted = false
    private var movieCategoryDiagStarted = false
    private var movieMetadataDiagStarted = false
    private var moviePosterDiagStarted = false
    private var sessionTerminationStarted = false

    private lateinit var categoryAdapter: CategoryAdapter
    private lateinit var favoriteRowsAdapter: com.ixrivik.player.MainActivity.SpecialThreeRowsAdapter
    private lateinit var recentRowsAdapter: com.ixrivik.player.MainActivity.SpecialThreeRowsAdapter

    private lateinit var sportsRepository: SportsRepository
    private var sportsHomeAdapter: SportsHomeAdapter? = null
    private var sportsHomeMobileAdapter: SportsHomeMobileAdapter? = null
    private var sportsEvents: List<SportsEvent> = emptyList()
    private var sportsLastLoadAt = 0L
    private var sportsLoadRunning = false
    private var sportsHeroActive = false

    private var currentType = ContentType.LIVE
    private var showingHome = true
    private var showingFavorites = false
    private var showingContinueWatching = false
    private var showingCatalog = false
    private var sessionValidationRunning = false
    private var lastSessionValidationAt = 0L

    private var continueWatchingCache = emptyMap<String, ContinueItem>()
    private var lastDisplayedCategories = emptyList<Pair<Category, List<Movie>>>()

    private val clockHandler = Handler(Looper.getMainLooper())
    private val sessionHandler = Handler(Looper.getMainLooper())

    /**
     * Forces a validation, then schedules itself again every 10 minutes on the main looper. It
     * keeps repeating until it is removed from sessionHandler.
     */
    private val sessionValidationRunnable = object : Runnable {
        override fun run() {
            validateCurrentSession(force = true)
            sessionHandler.postDelayed(this, SESSION_VALIDATION_INTERVAL_MS)
        }
    }

    /**
     * Refreshes the clock every 30 seconds on the main looper and reposts itself each time, like
     * the session runnable.
     */
    private val clockRunnable = object : Runnable {
        override fun run() {
            updateClock()
            clockHandler.postDelayed(this, 30_000)
        }
    }
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = ActivityHomeBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // The server is read once here. The session guardian and the catalog sync both use this
        // same value for the rest of the activity's life.
        serverUrl = ServerManager.getServer(applicationContext)
        Log.d("IXRIVIK_SERVER", "MainActivity usando servidor: $serverUrl")

        favoritesManager = FavoritesManager(applicationContext)
        continueWatchingManager = ContinueWatchingManager(applicationContext)
        catalogSyncManager = CatalogSyncManager.getInstance(applicationContext)
        catalogRepository = CatalogRepository.getInstance(applicationContext)
        contentHealthManager = ContentHealthManager(applicationContext)
        movieHealthScanner = MovieHealthScanner(applicationContext)
        sessionManager = SessionManager(applicationContext)
        sessionGuardian = SessionGuardian(applicationContext, serverUrl)
        sportsRepository = SportsRepository.getInstance()

        readSessionData()

        // With no username or password nothing else is configured, so categoryAdapter stays
        // uninitialized. onResume checks for that before using it.
        if (username.isBlank() || password.isBlank()) {
            // No login data came with the intent, so no session checks run from onCreate.
            showSessionError()
            return
        }

        // Validates once with force set on creation. This runs before the UI is configured and
        // after the blank-credential check, which returns early and skips all setup.
        validateCurrentSession(force = true)

        configureUserInformation()
        configureRecyclerView()
        configureSportsHome()
        configureNavigationButtons()
        configureInitialFocus()
        startClock()

        if (hasSportsHomeLayout()) {
            startCatalogSynchronization()
        }

        showHomeContent()
    }

    override fun onResume() {
        super.onResume()

        validateCurrentSession()
        startSessionValidationTimer()

        if (showingHome && hasSportsHomeLayout()) {
            updateNavigationSelection(binding.btnHome)
            showSportsHomeIfAvailable()
        }

        // Stops here if onCreate returned early, or before setup has created the adapter. The
        // session check and timer above still run in that case.
        if (continueWatchingManager == null || !::categoryAdapter.isInitialized) {
            return
        }

        logContinueWatchingItems()

        // Vuelve a anteponer "Seguir viendo" a las últimas categorías mostradas.
        if (!showingFavorites && !showingCatalog && lastDisplayedCategories.isNotEmpty() && (currentType == ContentType.VOD || currentType == ContentType.SERIES)) {
            val baseCategories = if (currentType == ContentType.VOD) filterCategoriesByHealth(lastDisplayedCategories) else lastDisplayedCategories
            categoryAdapter.updateData(prependContinueWatching(baseCategories, currentType))
        }
    }
    
    /**
     * Credentials come only from the intent extras and are trimmed. A missing extra becomes an
     * empty string, which onCreate then treats as a blank credential.
     */
    private fun readSessionData() {
        val intentUsername =
            intent.getStringExtra("USERNAME")

        username =
            intentUsername
                ?.trim()
                .orEmpty()

        val intentPassword =
            intent.getStringExtra("PASSWORD")

        password =
            intentPassword
                ?.trim()
                .orEmpty()
    }

    private fun startCatalogSynchronization() {
        // The sync runs on the IO dispatcher inside lifecycleScope, so it is cancelled when the
        // activity is destroyed. Each result is only logged here; none of them changes the UI.
        lifecycleScope.launch(Dispatchers.IO) {
            when (
                val result =
                    catalogSyncManager.syncIfNeeded(
                        username,
                        password,
                        serverUrl
                    )
            ) {
                is SyncResult.Success -> {
                    Log.d(
                        "CATALOG_SYNC",
                        "Catálogo actualizado: " +
                            "TV=${result.counts.live}, " +
                            "Películas=${result.counts.movies}, " +
                            "Series=${result.counts.series}"
                    )
                }

                is SyncResult.UsingCache -> {
                    Log.d(
                        "CATALOG_SYNC",
                        "Usando catálogo local: " +
                            "TV=${result.counts.live}, " +
                            "Películas=${result.counts.movies}, " +
                            "Series=${result.counts.series}"
                    )
                }

                is SyncResult.CacheFallback -> {
                    Log.w(
                        "CATALOG_SYNC",
                        "No se pudo actualizar; se conserva la caché local. ${result.message}",
                        result.exception
                    )
                }

                is SyncResult.Error -> {
                    Log.e(
                        "CATALOG_SYNC",
                        result.message,
                        result.exception
                    )
                }
            }
        }
    }

    private fun configureUserInformation() {
        // Not every layout contains tvHomeUsername, so the view is looked up first. Touching the
        // binding field when the view is missing would fail.
        if (binding.root.findViewById<android.view.View>(R.id.tvHomeUsername) != null) {
            binding.tvHomeUsername.text = username
            binding.tvExpiration.text = "Cuenta activa"
        }
    }

    /**
     * categoryAdapter starts empty and is filled later. The favorite and recent adapters are built
     * here, but only categoryAdapter is attached to rvHomeRows at this point.
     */
    private fun configureRecyclerView() {
        categoryAdapter =
            CategoryAdapter(
                categories = emptyList(),
                onMovieClick = { movie ->
                    val continueItem = movie
                        .takeIf { it.categoryId == CONTINUE_CATEGORY_ID }
                        ?.let(::findContinueItem)

                    if (continueItem != null) {
                        openContinueWatchingItem(continueItem)
                    } else {
                        showMovieDetails(movie)
                    }
                },
                onMovieFocused = { movie ->
                    // Registra los metadatos de las películas de diagnóstico al recibir el foco.
                    if (movie.contentType == "movie" && movie.id in METADATA_DIAG_MOVIE_IDS) {
                        Log.d(
                            "IXRIVIK_METADATA",
                            "[DIAG: metadata] id=${movie.id} | nombre=${movie.name} | " +
                                "año=${movie.effectiveYear} rating=${movie.effectiveRating} " +
                                "duracion=${movie.effectiveDuration} plot=${movie.effectivePlot.isNotBlank()} " +
                                "(${movie.effectivePlot.length} chars) omdbPoster=${!movie.omdbPoster.isNullOrBlank()}"
                        )
                    }
                }
            )
            
        favoriteRowsAdapter =
            SpecialThreeRowsAdapter(
                onMovieClick = { movie -> showMovieDetails(movie) },
                onRemoveClick = { movie -> confirmRemoveFavorite(movie) }
            )

        recentRowsAdapter =
            SpecialThreeRowsAdapter(
                onMovieClick = { movie -> showMovieDetails(movie) },
                onRemoveClick = { movie -> confirmRemoveRecent(movie) }
            )

        binding.rvHomeRows.apply {
            layoutManager = LinearLayoutManager(
                this@MainActivity,
                LinearLayoutManager.VERTICAL,
                false
            )

            adapter = categoryAdapter
            setHasFixedSize(false)
            // Item animations are turned off, so full data reloads redraw the rows without
            // animating them.
            itemAnimator = null
        }
    }

    /**
     * Both sports adapters exist only when the sports layout does. Otherwise they stay null, and
     * the sports RecyclerViews are never touched.
     */
    private fun configureSportsHome() {
        if (!hasSportsHomeLayout()) {
            return
        }

        sportsHomeAdapter = SportsHomeAdapter(
            onEventClick = { event -> openSportsEvent(event) },
            onChannelClick = { event -> openSportsChannel(event) }
        )

        sportsHomeMobileAdapter = SportsHomeMobileAdapter(
            onEventClick = { event -> openSportsEvent(event) },
            onChannelClick = { event -> openSportsChannel(event) }
        )

        binding.rvSportsHome.apply {
            layoutManager = LinearLayoutManager(
                this@MainActivity,
                LinearLayoutManager.VERTICAL,
                false
            )
            adapter = sportsHomeAdapter
            setHasFixedSize(false)
            itemAnimator = null
        }

        binding.rvSportsHomeMobile.apply {
            layoutManager = LinearLayoutManager(
                this@MainActivity,
                LinearLayoutManager.VERTICAL,
                false
            )
            adapter = sportsHomeMobileAdapter
            setHasFixedSize(false)
            itemAnimator = null
        }
    }

    private class SpecialThreeRowsAdapter(
        private val onMovieClick: (Movie) -> Unit,
        private val onRemoveClick: (Movie) -> Unit
    ) : RecyclerView.Adapter<SpecialThreeRowsAdapter.RowViewHolder>() {

        private var rows: List<List<Movie>> = emptyList()

        /**
         * Rebuilds every row from scratch: items are split into rows of three in order, so 7 items
         * give rows of 3, 3 and 1. The last row is shorter, and bind hides the slots it lacks. Any
         * earlier rows are discarded, and the whole list is redrawn.
         */
        fun updateRows(items: List<Movie>) {
            rows = items.chunked(3)
            notifyDataSetChanged()
        }

        override fun onCreateViewHolder(
            parent: ViewGroup,
            viewType: Int
        ): RowViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(
                R.layout.item_special_movie_row,
                parent,
                false
            )
            return RowViewHolder(view)
        }

        override fun onBindViewHolder(holder: RowViewHolder, position: Int) {
            // getOrNull tolerates a position that rows no longer holds and binds it as an empty
            // row, with all three slots hidden.
            holder.bind(rows.getOrNull(position).orEmpty())
        }

        override fun getItemCount(): Int = rows.size

        inner class RowViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            private val cards = listOf(
                MovieCard(
                    root = itemView.findViewById(R.id.layoutRowCard1),
                    focus = itemView.findViewById(R.id.viewRowCard1FocusBorder),
                    image = itemView.findViewById(R.id.ivRowCard1Cover),
                    overlay = itemView.findViewById(R.id.layoutRowCard1Overlay),
                    title = itemView.findViewById(R.id.tvRowCard1Title),
                    subtitle = itemView.findViewById(R.id.tvRowCard1Subtitle),
                    meta = itemView.findViewById(R.id.tvRowCard1Meta),
                    action = itemView.findViewById(R.id.tvRowCard1Action)
                ),
                MovieCard(
                    root = itemView.findViewById(R.id.layoutRowCard2),
                    focus = itemView.findViewById(R.id.viewRowCard2FocusBorder),
                    image = itemView.findViewById(R.id.ivRowCard2Cover),
                    overlay = itemView.findViewById(R.id.layoutRowCard2Overlay),
                    title = itemView.findViewById(R.id.tvRowCard2Title),
                    subtitle = itemView.findViewById(R.id.tvRowCard2Subtitle),
                    meta = itemView.findViewById(R.id.tvRowCard2Meta),
                    action = itemView.findViewById(R.id.tvRowCard2Action)
                ),
                MovieCard(
                    root = itemView.findViewById(R.id.layoutRowCard3),
                    focus = itemView.findViewById(R.id.viewRowCard3FocusBorder),
                    image = itemView.findViewById(R.id.ivRowCard3Cover),
                    overlay = itemView.findViewById(R.id.layoutRowCard3Overlay),
                    title = itemView.findViewById(R.id.tvRowCard3Title),
                    subtitle = itemView.findViewById(R.id.tvRowCard3Subtitle),
                    meta = itemView.findViewById(R.id.tvRowCard3Meta),
                    action = itemView.findViewById(R.id.tvRowCard3Action)
                )
            )

            fun bind(items: List<Movie>) {
                cards.forEachIndexed { index, card ->
                    val item = items.getOrNull(index)

                    // Empty slots stay INVISIBLE rather than GONE, so the cards that are shown
                    // keep their column positions. Their listeners are cleared because views are
                    // recycled: a slot that last showed a movie would otherwise still respond to
                    // focus, click or long press for that old item.
                    if (item == null) {
                        card.root.visibility = View.INVISIBLE
                        card.root.isFocusable = false
                        card.root.isFocusableInTouchMode = false
                        card.root.setOnClickListener(null)
                        card.root.setOnFocusChangeListener(null)
                        card.root.setOnLongClickListener(null)
                        return@forEachIndexed
                    }

                    card.root.visibility = View.VISIBLE
                    card.root.isFocusable = true
                    card.root.isFocusableInTouchMode = true

                    card.title.text = item.name

                    card.subtitle.text = when (item.contentType) {
                        "series" -> "SERIE · TODOS LOS EPISODIOS"
                        "movie" -> "PELÍCULA · DETALLES"
                        else -> "CANAL EN VIVO"
                    }

                    card.meta.text = buildList {
                        item.unifiedRating?.let { add("⭐ $it") }
                        item.unifiedYear?.let { add(it) }
                        item.unifiedGenre?.let { add(it) }
                    }.joinToString(" · ")

                    // The remove action is wired up but always kept GONE, here and again on every
                    // focus change. Removal is in practice reached only through the long press
                    // below.
                    card.action.setOnClickListener { onRemoveClick(item) }
                    card.action.visibility = View.GONE

                    card.image.load(item.bestImageUrl) {
                        crossfade(true)
                    }

                    // The overlay only shows on the first two columns, and the focus listener
                    // below applies the same index < 2 test again. Both places must change
                    // together, or the overlay will appear or vanish when focus moves.
                    val showOverlay = index < 2
                    card.overlay.visibility = if (showOverlay) View.VISIBLE else View.GONE

                    card.root.setOnClickListener {
                        onMovieClick(item)
                    }

                    // Returns true so the long press is consumed and no click fires after it. A
                    // long press therefore asks for removal and never opens the details.
                    card.root.setOnLongClickListener {
                        onRemoveClick(item)
                        true
                    }

                    card.root.setOnFocusChangeListener { _, hasFocus ->
                        card.root.translationZ = 0f
                        card.focus.apply {
                            alpha = if (hasFocus) 1f else 0f
                            translationZ = 0f
                            bringToFront()
                        }

                        card.overlay.let { overlay ->
                            overlay.visibility = if (index < 2) View.VISIBLE else View.GONE
                            overlay.translationZ = 0f
                            overlay.bringToFront()
                        }

                        card.action.let { button ->
                            button.visibility = View.GONE
                            button.translationZ = 0f
                        }

                        // Raises the focused card above its row neighbours so that the 1.10
                        // scale-up is not clipped or covered by the card next to it. The focus
                        // border and overlay are raised first, then the root, so the root ends up
                        // on top.
                        if (hasFocus) {
                            card.focus.bringToFront()
                            card.overlay.bringToFront()
                            card.root.bringToFront()
                        }

                        val scale = if (hasFocus) 1.10f else 1f

                        card.root.animate()
                            .scaleX(scale)
                            .scaleY(scale)
                            .translationZ(if (hasFocus) 32f else 0f)
                            .setDuration(120)
                            .start()

                        card.focus.animate()
                            .alpha(if (hasFocus) 1f else 0f)
                            .setDuration(80)
                            .start()
                    }
                }
            }
        }

        private data class MovieCard(
            val root: View,
            val focus: View,
            val image: ImageView,
            val overlay: View,
            val title: TextView,
            val subtitle: TextView,
            val meta: TextView,
            val action: TextView
        )
    }

}
