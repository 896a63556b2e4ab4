/*
 * Runs the home screen. It reads credentials from the launching intent and creates the managers
 * and repositories. It then shows either a sports panel or rows of premium channels, popular
 * movies and popular series from the local catalog. Navigation buttons switch between this home
 * view, favorites, continue-watching and a two-step catalog picker, or start other activities with
 * the same USERNAME, PASSWORD and SERVER_URL extras. The shared flags showingHome,
 * showingFavorites, showingContinueWatching, showingCatalog and currentType record the current
 * view, and coroutines check them after background work before touching the rows. While resumed, a
 * main-thread handler revalidates the session every ten minutes. A terminal result clears the
 * session and restarts at login.
 */
package com.ixrivik.player

import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.StateListDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.util.StateSet
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ListView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.doOnLayout
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.google.android.material.button.MaterialButton
import com.google.android.material.card.MaterialCardView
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
import com.ixrivik.player.models.series.Episode
import com.ixrivik.player.network.RetrofitClient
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
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Implements both detail-dialog listeners. Favorite toggles, play requests and episode choices
 * made inside those dialogs come back here through onToggleFavorite, onPlayMovie and
 * onEpisodeSelected.
 */
class MainActivity : AppCompatActivity(), MovieDetailsDialog.Listener, SeriesDetailsDialog.Listener {

    /**
     * The type decides several things: which repository list and server category endpoint are
     * used, which hero texts appear, and which continue-watching items are kept. LIVE never gets a
     * continue-watching row.
     */
    enum class ContentType {
        LIVE,
        VOD,
        SERIES
    }

    companion object {
        /**
         * This id is set on the continue-watching rows and on every Movie built from a
         * ContinueItem. The card click handler uses it to tell resumable cards from ordinary
         * catalog cards.
         */
        private const val CONTINUE_CATEGORY_ID = "continue_watching"
        private const val HOME_POPULAR_MOVIES_CATEGORY_ID = "home_popular_movies"
        private const val HOME_POPULAR_SERIES_CATEGORY_ID = "home_popular_series"
        private const val HOME_PREMIUM_CATEGORY_ID = "home_premium_channels"
        /**
         * Synthetic id for the "OTROS" bucket. Both mapStreamsByCategory and the catalog picker
         * compare against this same constant, so the two stay in step only while they share it.
         */
        private const val OTHER_CATEGORY_ID = "__IXRIVIK_OTHER__"
        /**
         * Stands in for any null or blank categoryId, so such streams still group together and can
         * be matched against category lists.
         */
        private const val UNCATEGORIZED_ID = "uncategorized"
        /**
         * Caps each home list: premium, popular movies and popular series all end with take(20),
         * so a home row holds at most 20 cards.
         */
        private const val HOME_ITEMS_PER_ROW = 20
        internal const val MOVIE_SCANNER_BATCH_PAUSE_MS = 5_000L
        internal const val MOVIE_SCANNER_IDLE_WAIT_MS = 60_000L
        internal const val MOVIE_SCANNER_PAUSED_WAIT_MS = 5_000L
        /**
         * Freshness window for the sports cache: 5 * 60 * 1000 = 300000 ms. Inside it,
         * loadHomeSports resubmits cached events unless force is true.
         */
        private const val SPORTS_HOME_CACHE_MS = 5 * 60 * 1000L
        /**
         * Period of the repeating forced session check posted by startSessionValidationTimer: 10 *
         * 60 * 1000 = 600000 ms.
         */
        private const val SESSION_VALIDATION_INTERVAL_MS = 10 * 60 * 1000L
        /**
         * Throttle for non-forced validations. A call that comes less than 30000 ms after the
         * previous check started is ignored.
         */
        private const val MINIMUM_VALIDATION_INTERVAL_MS = 30 * 1000L
        private const val SESSION_TAG = "IXRIVIK_SESSION"

        /**
         * Matched as substrings of the upper-cased live category name in buildPremiumChannels. Any
         * category containing one of these counts as premium.
         */
        private val HOME_PREMIUM_CATEGORY_KEYWORDS = listOf(
            "PREMIUM",
            "VIP",
            "PPV",
            "PAY PER VIEW",
            "DEPORTES PREMIUM",
            "SPORTS PREMIUM"
        )

        /**
         * Matched as substrings of the upper-cased displayTitle by matchesPremiumKeyword. The
         * entries are already upper-case, so the match ignores case.
         */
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
        internal val METADATA_DIAG_MOVIE_IDS = listOf(
            1_108_256,
            1_108_258,
            1_108_261
        )
    }

    /**
     * Set in onCreate before any view is touched. Reading it earlier throws, because it is
     * lateinit.
     */
    private lateinit var binding: ActivityHomeBinding

    private val tag = "IXRIVIK_MAIN"

    /**
     * Read from ServerManager in onCreate before SessionGuardian is built, because the guardian
     * takes it as a constructor argument.
     */
    internal lateinit var serverUrl: String
    /**
     * Filled from intent extras by readSessionData. A blank value makes onCreate stop setup and go
     * to login.
     */
    internal var username = ""
    internal var password = ""

    private lateinit var sessionManager: SessionManager
    /**
     * Built with serverUrl, so it must be created after serverUrl is assigned.
     */
    internal lateinit var sessionGuardian: SessionGuardian
    private lateinit var favoritesManager: FavoritesManager
    private lateinit var continueWatchingManager: ContinueWatchingManager
    internal lateinit var catalogSyncManager: CatalogSyncManager
    internal lateinit var catalogRepository: CatalogRepository
    private lateinit var contentHealthManager: ContentHealthManager
    internal lateinit var movieHealthScanner: MovieHealthScanner
    /**
     * Turned on when the first health scan batch is launched. Later calls to
     * startMovieHealthScanBatch then return early, so the scan starts once per instance.
     */
    internal var movieHealthScanStarted = false
    private var movieCategoryDiagStarted = false
    private var movieMetadataDiagStarted = false
    private var moviePosterDiagStarted = false
    /**
     * Once true, validateCurrentSession does nothing and no second termination dialog is shown. It
     * is set by showSessionTerminationDialog and clearSessionAndOpenLogin.
     */
    private var sessionTerminationStarted = false

    private lateinit var categoryAdapter: CategoryAdapter
    /**
     * These two three-row adapters replace categoryAdapter on rvHomeRows while favorites or
     * continue-watching is shown. showStandardContentArea puts categoryAdapter back.
     */
    private lateinit var favoriteRowsAdapter: com.ixrivik.player.MainActivity.SpecialThreeRowsAdapter
    private lateinit var recentRowsAdapter: com.ixrivik.player.MainActivity.SpecialThreeRowsAdapter

    private lateinit var sportsRepository: SportsRepository
    /**
     * configureSportsHome leaves at most one of the two sports adapters non-null, chosen by
     * layout. The helpers call both with ?., so only the one in use acts.
     */
    private var sportsHomeAdapter: SportsHomeAdapter? = null
    private var sportsHomeMobileAdapter: SportsHomeMobileAdapter? = null
    /**
     * The last non-empty, filtered list of featured events. It is kept through failed or empty
     * reloads so the panel can keep showing it.
     */
    private var sportsEvents: List<SportsEvent> = emptyList()
    /**
     * Time of the last non-empty sports load. Its starting value of 0 together with an empty list
     * makes the first check stale.
     */
    private var sportsLastLoadAt = 0L
    /**
     * Stops overlapping sports requests. It is cleared as soon as the request returns, before the
     * result is examined.
     */
    private var sportsLoadRunning = false
    /**
     * Turned on when the user focuses or selects a sports card. While it is true, a new load does
     * not overwrite the hero with the first event.
     */
    private var sportsHeroActive = false

    /**
     * The type whose catalog was last requested. Coroutines compare it after each suspension and
     * drop their results if the user has switched types.
     */
    private var currentType = ContentType.LIVE
    /**
     * The four view flags are set together by each show method, so at most one of them is true.
     */
    private var showingHome = true
    private var showingFavorites = false
    private var showingContinueWatching = false
    private var showingCatalog = false
    /**
     * Marks a validation coroutine in flight, so another call cannot start a parallel check.
     */
    private var sessionValidationRunning = false
    private var lastSessionValidationAt = 0L

    // Ítems de "continuar viendo" indexados por contentKey
    private var continueWatchingCache = emptyMap<String, ContinueItem>()
    /**
     * Category rows built by displayCatalog before health filtering. onResume filters them again
     * with the current health state and puts a fresh continue-watching row in front, without
     * reloading anything.
     */
    private var lastDisplayedCategories = emptyList<Pair<Category, List<Movie>>>()

    /**
     * Both handlers post to the main looper, so the clock and session runnables run on the UI
     * thread.
     */
    private val clockHandler = Handler(Looper.getMainLooper())
    private val sessionHandler = Handler(Looper.getMainLooper())

    /**
     * Forces a validation and then reposts itself every ten minutes. The chain stops only when
     * removeCallbacks runs, which happens in onPause, onDestroy and on session termination.
     */
    private val sessionValidationRunnable = object : Runnable {
        override fun run() {
            validateCurrentSession(force = true)
            sessionHandler.postDelayed(this, SESSION_VALIDATION_INTERVAL_MS)
        }
    }

    /**
     * Refreshes the clock and reposts itself every 30000 ms. startClock posts it with no delay, so
     * the first tick happens right away.
     */
    private val clockRunnable = object : Runnable {
        override fun run() {
            updateClock()
            clockHandler.postDelayed(this, 30_000)
        }
    }
    
    /**
     * Order matters here. The binding must exist before any view access, serverUrl must be read
     * before SessionGuardian is built, and the credentials must be read before the blank check.
     * With blank credentials it returns before any UI setup, so categoryAdapter and the navigation
     * listeners stay uninitialized.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = ActivityHomeBinding.inflate(layoutInflater)
        setContentView(binding.root)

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

        // Must run before the blank check below, which reads the two fields it fills.
        readSessionData()

        if (username.isBlank() || password.isBlank()) {
            showSessionError()
            return
        }

        // Forced, so the first check on creation ignores the 30-second throttle.
        validateCurrentSession(force = true)

        configureUserInformation()
        configureRecyclerView()
        configureSportsHome()
        configureNavigationButtons()
        configureInitialFocus()
        startClock()

        // A catalog sync is launched here only when the layout includes the sports home container.
        if (hasSportsHomeLayout()) {
            startCatalogSynchronization()
        }

        showHomeContent()
    }

    /**
     * Runs a throttled validation and restarts the ten-minute timer that onPause removed. It then
     * refreshes the sports panel, or re-inserts the continue-watching row so that progress saved
     * elsewhere shows on return.
     */
    override fun onResume() {
        super.onResume()

        // Not forced: returning within 30 s of the last check does not start a new one.
        validateCurrentSession()
        startSessionValidationTimer()

        // Re-highlights Home and reloads sports only when Home is the current view. A cache
        // younger than five minutes is reused without a request.
        if (showingHome && hasSportsHomeLayout()) {
            updateNavigationSelection(binding.btnHome)
            showSportsHomeIfAvailable()
        }

        // categoryAdapter is uninitialized when onCreate stopped early for missing credentials, so
        // the rest of onResume is skipped in that case.
        if (continueWatchingManager == null || !::categoryAdapter.isInitialized) {
            return
        }

        logContinueWatchingItems()

        // Vuelve a anteponer "Seguir viendo" a las últimas categorías mostradas.
        if (!showingFavorites && !showingCatalog && lastDisplayedCategories.isNotEmpty() && (currentType == ContentType.VOD || currentType == ContentType.SERIES)) {
            // Movie rows are filtered by health again because lastDisplayedCategories holds
            // unfiltered rows. Series rows are used as stored.
            val baseCategories = if (currentType == ContentType.VOD) filterCategoriesByHealth(lastDisplayedCategories) else lastDisplayedCategories
            categoryAdapter.updateData(prependContinueWatching(baseCategories, currentType))
        }
    }
    
    /**
     * A missing extra becomes an empty string after the trim, and onCreate treats that as no
     * session.
     */
    private fun readSessionData() {
        username =
            intent.getStringExtra("USERNAME")
                ?.trim()
                .orEmpty()

        password =
            intent.getStringExtra("PASSWORD")
                ?.trim()
                .orEmpty()
    }

    /**
     * Runs on the IO dispatcher and only logs which of the four result kinds came back. Nothing on
     * screen is refreshed from this coroutine.
     */
    private fun startCatalogSynchronization() {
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

    /**
     * Some layouts lack the username view. findViewById then returns null, and both texts are left
     * unset.
     */
    private fun configureUserInformation() {
        if (binding.root.findViewById<android.view.View>(R.id.tvHomeUsername) != null) {
            binding.tvHomeUsername.text = username
            binding.tvExpiration.text = "Cuenta activa"
        }
    }

    /**
     * Builds the main rows adapter and the two special adapters, then attaches the main one to
     * rvHomeRows as a vertical list.
     */
    private fun configureRecyclerView() {
        categoryAdapter =
            CategoryAdapter(
                categories = emptyList(),
                onMovieClick = { movie ->
                    val continueItem = movie
                        .takeIf { it.categorySource == CONTINUE_CATEGORY_ID }
                        ?.let(::findContinueItem)

                    if (continueItem != null) {
                        openContinueWatchingItem(continueItem)
                    } else {
                        showMovieDetails(movie)
                    }
                },
                onMovieFocused = { movie ->
                    // Registra los metadatos de las películas de diagnóstico al recibir el foco.
                    if (!movie.isLive && !movie.isSeries && movie.streamId in METADATA_DIAG_MOVIE_IDS) {
                        Log.d(
                            "IXRIVIK_METADATA",
                            "[DIAG: metadata] id=${movie.streamId} | nombre=${movie.name} | " +
                                "año=${movie.year} rating=${movie.rating} " +
                                "duracion=${movie.duration} plot=${!movie.plot.isNullOrBlank()} " +
                                "(${movie.plot.orEmpty().length} chars)"
                        )
                    }
                }
            )
            
        // The favorites and recent adapters differ only in what a long press removes. Focus
        // callbacks do nothing in both.
        favoriteRowsAdapter =
            SpecialThreeRowsAdapter(
                onItemFocused = { },
                onItemClicked = { movie -> showMovieDetails(movie) },
                onRemoveClick = { movie -> confirmRemoveFavorite(movie) }
            )

        recentRowsAdapter =
            SpecialThreeRowsAdapter(
                onItemFocused = { },
                onItemClicked = { movie -> showMovieDetails(movie) },
                onRemoveClick = { movie -> confirmRemoveRecent(movie) }
            )

        // itemAnimator is null, so replacing the data with updateData redraws without change
        // animations. setHasFixedSize(false) lets the list resize as the row count changes.
        binding.rvHomeRows.apply {
            layoutManager = LinearLayoutManager(
                this@MainActivity,
                LinearLayoutManager.VERTICAL,
                false
            )

            adapter = categoryAdapter
            setHasFixedSize(false)
            itemAnimator = null
        }
    }

    /**
     * Live, Movies, Series, Search and Settings start other activities and pass USERNAME, PASSWORD
     * and SERVER_URL. Home, Favorites and Recent redraw this screen, Catalog opens a dialog, and
     * Logout clears the session.
     */
    private fun configureNavigationButtons() {
        binding.btnHome.setOnClickListener {
            updateNavigationSelection(binding.btnHome)
            showHomeContent()
        }
        binding.btnLive.setOnClickListener {
            updateNavigationSelection(binding.btnLive)
            val intent = Intent(this, LiveTvActivity::class.java)
            intent.putExtra("USERNAME", username)
            intent.putExtra("PASSWORD", password)
            intent.putExtra("SERVER_URL", serverUrl)
            startActivity(intent)
        }
        binding.btnMovies.setOnClickListener {
            updateNavigationSelection(binding.btnMovies)
            val intent = Intent(this, MoviesActivity::class.java)
            intent.putExtra("USERNAME", username)
            intent.putExtra("PASSWORD", password)
            intent.putExtra("SERVER_URL", serverUrl)
            startActivity(intent)
        }
        binding.btnSeries.setOnClickListener {
            updateNavigationSelection(binding.btnSeries)
            val intent = Intent(this, SeriesActivity::class.java)
            intent.putExtra("USERNAME", username)
            intent.putExtra("PASSWORD", password)
            intent.putExtra("SERVER_URL", serverUrl)
            startActivity(intent)
        }
        binding.btnFavorites.setOnClickListener {
            updateNavigationSelection(binding.btnFavorites)
            showFavoriteContent()
        }
        binding.btnRecent.setOnClickListener {
            updateNavigationSelection(binding.btnRecent)
            showContinueWatchingContent()
        }
        binding.btnCatalog.setOnClickListener {
            showCatalogTypeSelector()
        }
        binding.btnSearch.setOnClickListener {
            val intent = Intent(this, SearchActivity::class.java)
            intent.putExtra("USERNAME", username)
            intent.putExtra("PASSWORD", password)
            intent.putExtra("SERVER_URL", serverUrl)
            startActivity(intent)
        }
        binding.btnSettings.setOnClickListener {
            val intent = Intent(this, SettingsActivity::class.java)
            intent.putExtra("USERNAME", username)
            intent.putExtra("PASSWORD", password)
            intent.putExtra("SERVER_URL", serverUrl)
            startActivity(intent)
        }
        binding.btnLogout.setOnClickListener {
            clearSessionAndOpenLogin()
        }
        // Home starts highlighted, but configureInitialFocus gives the first focus to the Live
        // button.
        updateNavigationSelection(binding.btnHome)
        configureButtonFocusEffects()
    }

    /**
     * Tints the chosen button with the selection color and makes the other five transparent.
     * Catalog, Search, Settings and Logout are not in the list and are never tinted.
     */
    private fun updateNavigationSelection(selected: MaterialButton) {
        val selectedColor: Int = Color.parseColor("#6D28D9")
        val buttons: List<MaterialButton> = listOf(
            binding.btnHome,
            binding.btnLive,
            binding.btnMovies,
            binding.btnSeries,
            binding.btnFavorites,
            binding.btnRecent
        )
        for (button in buttons) {
            // Compares by identity (===), so the argument must be one of the binding's own button
            // instances.
            val isSelected: Boolean = button === selected
            button.backgroundTintList = ColorStateList.valueOf(if (isSelected) selectedColor else Color.TRANSPARENT)
            button.setTextColor(Color.WHITE)
        }
    }


    /**
     * Tells the sports-capable layout apart from the plain one by whether the container view
     * exists.
     */
    private fun hasSportsHomeLayout(): Boolean {
        return findViewById<View?>(R.id.sportsHomeContainer) != null
    }

    /**
     * Returns false when the layout has no homeStartContainer, and showHomeContent then falls back
     * to category rows. Otherwise it hides rvHomeRows, empties categoryAdapter, resets the hero to
     * the sports header and starts a non-forced load.
     */
    private fun showSportsHomeIfAvailable(): Boolean {
        val homeStartContainer: View = findViewById<View?>(R.id.homeStartContainer) ?: return false
        homeStartContainer.visibility = View.VISIBLE
        binding.rvHomeRows.visibility = View.GONE
        categoryAdapter.updateData(emptyList())
        sportsHeroActive = false
        binding.tvHeroLabel.text = "DEPORTES HOY"
        binding.tvHeroTitle.text = "IxriVik Deportes"
        binding.tvHeroMetadata.text = "Marcadores, horarios y próximos eventos"
        binding.tvHeroDescription.text = "Consulta los eventos deportivos disponibles del día."
        loadHomeSports(force = false)
        return true
    }

    /**
     * Undoes the sports and special views: it hides both sports containers and shows rvHomeRows.
     * When favorites or recent swapped in their own adapter, it reattaches categoryAdapter.
     */
    private fun showStandardContentArea() {
        sportsHeroActive = false
        findViewById<View?>(R.id.homeStartContainer)?.visibility = View.GONE
        findViewById<View?>(R.id.sportsHomeContainer)?.visibility = View.GONE
        binding.rvHomeRows.visibility = View.VISIBLE
        // Reattach the category rows if the sports adapter replaced them
        if (this::categoryAdapter.isInitialized && binding.rvHomeRows.adapter !== categoryAdapter) {
            binding.rvHomeRows.setAdapter(categoryAdapter)
        }
    }

    /**
     * Returns early when the layout has no sports list. Otherwise it picks the adapter by layout
     * and wires both focus and selection to mark the hero as driven by the user.
     */
    private fun configureSportsHome() {
        val rvSportsHome: RecyclerView? = findViewById<RecyclerView?>(R.id.rvSportsHome)
        if (rvSportsHome == null) return

        // The presence of a mobileHomeMarker view selects the two-row mobile adapter. Without it,
        // the standard adapter is used.
        val useTwoSportsRows: Boolean = findViewById<View?>(R.id.mobileHomeMarker) != null

        val onSportsFocused: (com.ixrivik.player.sports.SportsEvent) -> Unit = { event ->
            sportsHeroActive = true
            updateSportsHero(event)
        }
        val onSportsSelected: (com.ixrivik.player.sports.SportsEvent) -> Unit = { event ->
            sportsHeroActive = true
            updateSportsHero(event)
        }
        // Passed to the adapters as their exit action. It moves focus back to the Home button.
        val backToHome: () -> Unit = {
            binding.btnHome.requestFocus()
        }

        // Horizontal list. setHasFixedSize, a null animator and no overscroll are applied after
        // the adapter is chosen, for either branch.
        rvSportsHome.setLayoutManager(LinearLayoutManager(this, RecyclerView.HORIZONTAL, false))
        if (useTwoSportsRows) {
            sportsHomeAdapter = null
            sportsHomeMobileAdapter = SportsHomeMobileAdapter(
                onSportsFocused,
                onSportsSelected,
                backToHome
            )
            rvSportsHome.setAdapter(sportsHomeMobileAdapter)
            Log.d("IXRIVIK_SPORTS", "Layout móvil detectado: Deportes usa 2 filas")
        } else {
            sportsHomeMobileAdapter = null
            sportsHomeAdapter = SportsHomeAdapter(
                onSportsFocused,
                onSportsSelected,
                backToHome
            )
            rvSportsHome.setAdapter(sportsHomeAdapter)
            Log.d("IXRIVIK_SPORTS", "Layout TV/540/600: Deportes conserva 3 filas")
        }
        rvSportsHome.setHasFixedSize(true)
        rvSportsHome.setItemAnimator(null)
        rvSportsHome.setOverScrollMode(View.OVER_SCROLL_NEVER)
    }

    /**
     * Becomes true once configureSportsHome has attached either adapter.
     */
    private fun isSportsHomeAdapterReady(): Boolean {
        return sportsHomeAdapter != null || sportsHomeMobileAdapter != null
    }

    private fun submitSportsHomeItems(items: List<com.ixrivik.player.sports.SportsEvent>) {
        sportsHomeAdapter?.submitItems(items)
        sportsHomeMobileAdapter?.submitItems(items)
    }

    private fun clearSportsHomeItems() {
        sportsHomeAdapter?.clear()
        sportsHomeMobileAdapter?.clear()
    }

    /**
     * Returns silently until an adapter and the repository exist and the layout has a sports
     * container. It then either reuses a fresh cache or starts one request for featured events.
     */
    private fun loadHomeSports(force: Boolean) {
        if (!isSportsHomeAdapterReady() || !::sportsRepository.isInitialized) return
        val sportsContainer = findViewById<View?>(R.id.sportsHomeContainer) ?: return
        val now = System.currentTimeMillis()
        // Events loaded within the last five minutes are reused unless a reload is forced.
        val cacheIsFresh = sportsEvents.isNotEmpty() && now - sportsLastLoadAt < SPORTS_HOME_CACHE_MS
        // Example: with sportsLastLoadAt at 10:00:00.000 and now at 10:04:59.999 the cache is
        // reused. At 10:05:00.000, 300000 ms later, it is stale and a request starts. force = true
        // always skips the cache.
        if (!force && cacheIsFresh) {
            submitSportsHomeItems(sportsEvents)
            sportsContainer.visibility = View.VISIBLE
            return
        }
        // A request already in flight makes this call return. Its result will still be shown when
        // it arrives.
        if (sportsLoadRunning) return
        sportsLoadRunning = true
        // lifecycleScope runs on the main dispatcher, so the view updates after the suspending
        // load happen on the UI thread, and the coroutine is cancelled when the activity is
        // destroyed.
        lifecycleScope.launch {
            val result = sportsRepository.loadHomeSports()
            // Cleared before the result is examined, so an early return below cannot leave later
            // loads blocked.
            sportsLoadRunning = false
            when (result) {
                is SportsRepository.LoadResult.Success -> {
                    // Drops events with a blank id or a blank home or away team name before
                    // anything is cached or shown.
                    val events = result.response.featured
                        .filter { event ->
                            event.id.isNotBlank() &&
                                event.homeTeam.name.isNotBlank() &&
                                event.awayTeam.name.isNotBlank()
                        }
                    // An empty filtered list hides the panel only when nothing was loaded before.
                    // Otherwise the old events stay, and sportsLastLoadAt is not updated, so the
                    // next call tries again.
                    if (events.isEmpty()) {
                        if (sportsEvents.isEmpty()) {
                            clearSportsHomeItems()
                            sportsContainer.visibility = View.GONE
                        }
                        Log.d("IXRIVIK_SPORTS", "No hay eventos featured para mostrar")
                        return@launch
                    }
                    sportsEvents = events
                    sportsLastLoadAt = System.currentTimeMillis()
                    submitSportsHomeItems(sportsEvents)
                    // The container is shown only while Home is still the current view. The hero
                    // follows the first event only if the user has not focused a card.
                    if (showingHome && hasSportsHomeLayout()) {
                        sportsContainer.visibility = View.VISIBLE
                        if (!sportsHeroActive) updateSportsHero(sportsEvents.first())
                    }
                    Log.d("IXRIVIK_SPORTS", "Deportes Hoy listo | eventos=${sportsEvents.size}")
                }
                is SportsRepository.LoadResult.Error -> {
                    // On a failed request, events loaded earlier keep the panel filled. With none
                    // loaded, the panel is cleared and hidden.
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

    /**
     * Fills the hero from one event: the title is the two teams around scoreOrVs, the metadata
     * joins league, time and status, and the description explains the status.
     */
    private fun updateSportsHero(event: SportsEvent) {
        binding.tvHeroLabel.text = "DEPORTES HOY"
        binding.tvHeroTitle.text = "${event.homeTeam.name}  ${event.scoreOrVs}  ${event.awayTeam.name}"
        binding.tvHeroMetadata.text = buildString {
            // The league label falls back from the league name to the league sourceName, then to
            // the sport, then to a generic word, skipping blank values at each step.
            append(event.league.name.takeIf { it.isNotBlank() } ?: event.league.sourceName?.takeIf { it.isNotBlank() } ?: event.sport.takeIf { it.isNotBlank() } ?: "Deportes")
            event.safeDisplayTime.takeIf { it.isNotBlank() }?.let { append("  •  ").append(it) }
            append("  •  ").append(event.safeStatusLabel)
        }
        // The description falls back from statusDetail to progress. If both are null or blank, the
        // text is chosen by the lower-cased status: "live", "finished", or anything else.
        binding.tvHeroDescription.text = event.statusDetail
            ?.takeIf { it.isNotBlank() }
            ?: event.progress?.takeIf { it.isNotBlank() }
            ?: when (event.status.lowercase()) {
                "live" -> "Partido o evento en curso."
                "finished" -> "Resultado final."
                else -> "Próximo evento deportivo."
            }
    }

    /**
     * Marks Home as the current view. With the sports layout it stops there. Otherwise it loads
     * the live, movie and series lists off the main thread and builds up to three home rows.
     */
    private fun showHomeContent() {
        showingHome = true
        showingFavorites = false
        showingContinueWatching = false
        showingCatalog = false
        updateNavigationSelection(binding.btnHome)

        // The sports path hides the loading view and returns. The category rows are not built in
        // that layout.
        if (showSportsHomeIfAvailable()) {
            showLoading(false)
            return
        }

        showStandardContentArea()
        showLoading(true)
        // Each list is loaded on the IO dispatcher in turn. Assigning the results in this
        // main-thread coroutine keeps all view updates on the UI thread.
        lifecycleScope.launch {
            try {
                var liveChannels = withContext(Dispatchers.IO) {
                    showHomeContentLiveItems()
                }

                var movies = withContext(Dispatchers.IO) {
                    loadMovieItems()
                }

                var series = withContext(Dispatchers.IO) {
                    loadSeriesItems()
                }

                // If any one of the three lists is empty, a sync result is awaited and logged, and
                // all three lists are loaded again through the "all" variants.
                if (liveChannels.isEmpty() || movies.isEmpty() || series.isEmpty()) {
                    val syncResult = withContext(Dispatchers.IO) {
                        loadSyncResult()
                    }

                    logCatalogSyncResult(syncResult)

                    liveChannels = withContext(Dispatchers.IO) {
                        showHomeContentAllLive()
                    }

                    movies = withContext(Dispatchers.IO) {
                        showHomeContentAllMovies()
                    }

                    series = withContext(Dispatchers.IO) {
                        showHomeContentAllSeries()
                    }
                }

                // Stops when the user has left Home during loading. Without this check the home
                // rows would overwrite the data of the view now on screen.
                if (!showingHome) return@launch

                // Live category names are loaded only now, because buildPremiumChannels needs them
                // to find premium categories.
                val liveCategories = withContext(Dispatchers.IO) {
                    showHomeContentLiveCategories()
                }

                val premiumChannels = buildPremiumChannels(
                    channels = liveChannels,
                    categories = liveCategories
                )

                val popularMovies = buildPopularMovies(movies)
                val popularSeries = buildPopularSeries(series)

                // Rows are added in the fixed order premium, movies, series, and an empty list
                // adds no row. Home can therefore show from zero to three rows.
                val homeRows = mutableListOf<Pair<Category, List<Movie>>>()

                if (premiumChannels.isNotEmpty()) {
                    homeRows.add(
                        Category(
                            HOME_PREMIUM_CATEGORY_ID,
                            "★ CANALES PREMIUM ★"
                        ) to premiumChannels
                    )
                }

                if (popularMovies.isNotEmpty()) {
                    homeRows.add(
                        Category(
                            HOME_POPULAR_MOVIES_CATEGORY_ID,
                            "★ PELÍCULAS POPULARES ★"
                        ) to popularMovies
                    )
                }

                if (popularSeries.isNotEmpty()) {
                    homeRows.add(
                        Category(
                            HOME_POPULAR_SERIES_CATEGORY_ID,
                            "★ SERIES POPULARES ★"
                        ) to popularSeries
                    )
                }

                // Replaces the rows and scrolls back to the top before the loading view is hidden.
                categoryAdapter.updateData(homeRows)
                binding.rvHomeRows.scrollToPosition(0)

                showLoading(false)

                Log.d(
                    "IXRIVIK_HOME",
                    "Home listo | premium=${premiumChannels.size} | movies=${popularMovies.size} | series=${popularSeries.size}"
                )

                // The health scan gets the full movie list, not just the popular row, and is
                // started only after the rows are visible.
                startMovieHealthScanBatch(movies)
            } catch (exception: Exception) {
                // Any exception from the loads or the row building ends up here. It hides loading,
                // logs and shows a toast, and no rows are updated.
                showLoading(false)
                Log.e("IXRIVIK_HOME", "Error preparando Home", exception)
                Toast.makeText(
                    this@MainActivity,
                    "No se pudo preparar Inicio",
                    Toast.LENGTH_SHORT
                ).show()
            }
        }
    }

    /**
     * Works in three tiers. Each tier keeps only streamId > 0, sorts by title and takes at most
     * 20. The tiers are: channels in categories whose names hold a premium keyword; if none,
     * channels whose title or stream URL holds one of several brand words; if none, simply the
     * first 20 by title.
     */
    private fun buildPremiumChannels(
        channels: List<Movie>,
        categories: List<Category>
    ): List<Movie> {
        if (channels.isEmpty()) return emptyList()

        // Category names are upper-cased before matching, so "Deportes Premium" matches the
        // "PREMIUM" keyword.
        val premiumCategoryIds = categories
            .filter { category ->
                val name = category.categoryName.uppercase()
                HOME_PREMIUM_CATEGORY_KEYWORDS.any { keyword -> name.contains(keyword) }
            }
            .map { it.categoryId }
            .toSet()

        // Primero intentar usar categorías que parezcan premium
        val premium = channels
            .asSequence()
            .filter { it.streamId > 0 }
            .filter { premiumCategoryIds.contains(it.categoryId) }
            .sortedBy { it.title }
            .take(HOME_ITEMS_PER_ROW)
            .toList()

        // Returns as soon as the first tier has results, even if that is fewer than 20 channels.
        // Brand channels do not fill the remaining slots.
        if (premium.isNotEmpty()) return premium

        // Si no hay categorías premium, usar canales con marcas fuertes aunque estén en otra categoría
        val brandChannels = channels
            .asSequence()
            .filter { it.streamId > 0 }
            .filter { channel ->
                val text = "${channel.title} ${channel.streamUrl}".uppercase()
                text.contains("ESPN") ||
                text.contains("FOX") ||
                text.contains("TNT") ||
                text.contains("HBO") ||
                text.contains("DISNEY") ||
                text.contains("PREMIUM") ||
                text.contains("VIP")
            }
            .sortedBy { it.title }
            .take(HOME_ITEMS_PER_ROW)
            .toList()

        // If no brand word matches either, the last tier still fills the row. It comes back empty
        // only when no channel has a positive streamId.
        if (brandChannels.isNotEmpty()) return brandChannels

        // Último respaldo: no dejar vacío, mostrar algunos canales en vivo
        return channels
            .asSequence()
            .filter { it.streamId > 0 }
            .sortedBy { it.title }
            .take(HOME_ITEMS_PER_ROW)
            .toList()
    }

    /**
     * True when the upper-cased displayTitle contains any channel keyword.
     */
    private fun Movie.matchesPremiumKeyword(): Boolean {
        val title = this.displayTitle.uppercase()

        return HOME_PREMIUM_CHANNEL_KEYWORDS.any { keyword ->
            title.contains(keyword)
        }
    }

    /**
     * A positive streamId is the test used throughout this class for an item that has a stream.
     */
    private fun Movie.hasStreamId(): Boolean = streamId > 0

    // Películas populares (máximo 20)
    private fun buildPopularMovies(movies: List<Movie>): List<Movie> {
        // Keeps movies with streamId > 0 that the health manager allows under the key
        // "movie_<streamId>". They are sorted by rating descending, then year descending, then
        // title ascending. Example: ratings "7,5" and "8" parse to 7.5 and 8.0, so the "8" title
        // comes first. Two titles rated 8.0 from 2019 and 2021 put 2021 first.
        return movies
            .asSequence()
            .filter { it.streamId > 0 } // solo streams VOD reproducibles
            .filter { contentHealthManager.shouldBeVisible("movie_${it.streamId}") }
            .sortedWith(
                compareByDescending<Movie> { parseRating(it.rating) }
                    .thenByDescending { parseYear(it) }
                    .thenBy { it.displayTitle }
            )
            .take(HOME_ITEMS_PER_ROW)
            .toList()
    }

    /**
     * Same ordering as the movies, but with no health filter, and playable means seriesId > 0
     * rather than a streamId.
     */
    private fun buildPopularSeries(series: List<Movie>): List<Movie> {
        return series
            .asSequence()
            .filter { it.seriesId > 0 } // solo series reproducibles
            .sortedWith(
                compareByDescending<Movie> { parseRating(it.rating) }
                    .thenByDescending { parseYear(it) }
                    .thenBy { it.displayTitle }
            )
            .take(HOME_ITEMS_PER_ROW)
            .toList()
    }


    // FUNCIÓN parseRating (para ordenar por nota)
    private fun parseRating(rating: Any?): Double {
        // Works on any value through toString and turns a decimal comma into a dot. Null, blank or
        // non-numeric input gives 0.0, which sorts last in descending order.
        return rating?.toString()?.replace(",", ".")?.trim()?.toDoubleOrNull() ?: 0.0
    }

    /**
     * Uses a plain integer year field first. Otherwise it searches seriesReleaseDate, then
     * releaseDate, for the first four-digit year starting with 19 or 20, and returns 0 when
     * nothing matches. Example: a blank year with releaseDate "2014-05-02" gives 2014. A year of
     * "2014a" fails toIntOrNull and falls through to the dates.
     */
    fun parseYear(movie: Movie): Int {
        movie.year.orEmpty().trim().toIntOrNull()?.let { return it }

        val date =
            movie.seriesReleaseDate.takeUnless { it.isNullOrBlank() }
                ?: movie.releaseDate.takeUnless { it.isNullOrBlank() }
                ?: return 0

        // Takes the first match only, so a date string holding two years yields the earlier one in
        // the text.
        return Regex("(19|20)\\d{2}")
            .find(date)
            ?.value
            ?.toIntOrNull()
            ?: 0
    }

    /**
     * Drops entries with a blank key or a blank stream URL and orders the rest by updatedAt,
     * newest first.
     */
    private fun getContinueWatchingItems(): List<ContinueItem> {
        return continueWatchingManager
            .getItems()
            .filter { item ->
                item.contentKey.isNotBlank() &&
                    item.streamUrl.isNotBlank()
            }
            .sortedByDescending { item ->
                item.updatedAt
            }
    }

    /**
     * Every converted item gets CONTINUE_CATEGORY_ID as its source, and its progress text goes
     * into rating, so cards show progress where a rating would be. Series use the episodeId as
     * streamId and keep the seriesId. Movies use the movieId.
     */
    private fun continueItemToMovie(item: ContinueItem): Movie {
        return if (item.isSeries) {
            val title = if (!item.episodeTitle.isNullOrBlank()) {
                "${item.title} · ${item.episodeTitle}"
            } else {
                item.title
            }

            Movie(
                name = item.title,
                displayTitle = title,
                category = "series",

                streamId = item.episodeId,
                seriesId = item.seriesId,

                streamIcon = item.posterUrl,
                cover = item.posterUrl,

                categorySource = CONTINUE_CATEGORY_ID,

                rating = buildContinueDescription(item)
            )
        } else {
            Movie(
                name = item.title,
                displayTitle = item.title,
                category = "movie",

                streamId = item.movieId,
                streamIcon = item.posterUrl,
                cover = item.posterUrl,

                categorySource = CONTINUE_CATEGORY_ID,

                rating = buildContinueDescription(item)
            )
        }
    }

    /**
     * Movies get only the progress text. Series get a season and episode code in front of it when
     * either number is positive.
     */
    private fun buildContinueDescription(item: ContinueItem): String {
        val progress = "${item.progressPercent}% visto"

        if (!item.isSeries) return progress

        val season = item.seasonNumber
        val episode = item.episodeNumber

        val code = buildString {
            // Numbers are padded to two digits. Season 1, episode 3 at 45 % gives "T01 · E03 · 45%
            // visto". Season 0, episode 12 gives "E12 · 45% visto". Both zero gives just "45%
            // visto".
            if (season > 0) append("T${season.toString().padStart(2, '0')}")
            if (episode > 0) {
                if (isNotEmpty()) append(" · ")
                append("E${episode.toString().padStart(2, '0')}")
            }
        }

        return if (code.isNotBlank()) "$code · $progress" else progress
    }

    /**
     * A series key comes from seriesId and a movie key from streamId. Live items and non-positive
     * ids return null, which findContinueItem treats as nothing to resume.
     */
    private fun getContinueKeyFromMovie(movie: Movie): String? {
        return when {
            movie.isSeries && movie.seriesId > 0 -> {
                ContinueItem.createSeriesKey(movie.seriesId)
            }

            !movie.isLive && !movie.isSeries && movie.streamId > 0 -> {
                ContinueItem.createMovieKey(movie.streamId)
            }

            else -> {
                null
            }
        }
    }

    /**
     * Also rebuilds continueWatchingCache from all current items. findContinueItem looks there
     * first.
     */
    private fun getContinueWatchingMovies(): List<Movie> {
        val items = getContinueWatchingItems()

        continueWatchingCache = items.associateBy { item ->
            item.contentKey
        }

        return items.map { item ->
            continueItemToMovie(item)
        }
    }

    /**
     * Looks in the cache first and then in the manager. The cache may hold only a filtered subset,
     * so the manager lookup covers items outside it.
     */
    private fun findContinueItem(movie: Movie): ContinueItem? {
        val key = getContinueKeyFromMovie(movie) ?: return null

        return continueWatchingCache[key]
            ?: continueWatchingManager.getItem(key)
    }

    /**
     * Called from onResume. Apart from logging each cover with its stored position and progress,
     * it refreshes continueWatchingCache through getContinueWatchingMovies.
     */
    private fun logContinueWatchingItems() {
        val covers = getContinueWatchingMovies()

        Log.d(
            "CONTINUE_HOME",
            "Portadas preparadas: ${covers.size}"
        )

        covers.forEach { item ->

            val continueItem = findContinueItem(item)

            Log.d(
                "CONTINUE_HOME",
                "Movie=${item.displayTitle}, " +
                        "streamId=${item.streamId}, " +
                        "seriesId=${item.seriesId}, " +
                        "posición=${continueItem?.positionMs ?: 0L}, " +
                        "progreso=${continueItem?.progressPercent ?: 0}%"
            )
        }
    }

    /**
     * Returns null for LIVE or when no stored item matches the type. Otherwise it builds a single
     * titled row of converted items.
     */
    private fun buildContinueWatchingCategory(
        type: ContentType
    ): Pair<Category, List<Movie>>? {
        val items = getContinueWatchingItems()

        val filtered = when (type) {
            ContentType.VOD -> {
                items.filter { item ->
                    item.isMovie
                }
            }

            ContentType.SERIES -> {
                items.filter { item ->
                    item.isSeries
                }
            }

            ContentType.LIVE -> {
                emptyList()
            }
        }

        if (filtered.isEmpty()) return null

        // Replaces the cache with only the matching items. A later lookup for the other type then
        // falls through to the manager.
        continueWatchingCache = filtered.associateBy { item ->
            item.contentKey
        }

        val movies = filtered.map { item ->
            continueItemToMovie(item)
        }

        val title = when (type) {
            ContentType.VOD -> "▶ CONTINUAR VIENDO PELÍCULAS"
            ContentType.SERIES -> "▶ CONTINUAR VIENDO SERIES"
            ContentType.LIVE -> "▶ CONTINUAR VIENDO"
        }

        return Category(CONTINUE_CATEGORY_ID, title) to movies
    }
    /**
     * Returns the input unchanged when there is no continue row for this type. Otherwise the
     * continue row is placed first.
     */
    private fun prependContinueWatching(
        categories: List<Pair<Category, List<Movie>>>,
        type: ContentType
    ): List<Pair<Category, List<Movie>>> {
        val continueCategory = buildContinueWatchingCategory(type) ?: return categories
        return listOf(continueCategory) + categories
    }

    /**
     * Splits all valid items into a movie row and a series row, skipping an empty one. Both rows
     * carry CONTINUE_CATEGORY_ID, so their cards resume on click just the same.
     */
    private fun buildContinueWatchingCategories(): List<Pair<Category, List<Movie>>> {
        val items = getContinueWatchingItems()

        continueWatchingCache = items.associateBy { item ->
            item.contentKey
        }

        val movies = items.filter { item ->
            item.isMovie
        }

        val series = items.filter { item ->
            item.isSeries
        }

        val result = mutableListOf<Pair<Category, List<Movie>>>()

        if (movies.isNotEmpty()) {
            result.add(
                Category(
                    CONTINUE_CATEGORY_ID,
                    "▶ PELÍCULAS PARA CONTINUAR"
                ) to movies.map { item ->
                    continueItemToMovie(item)
                }
            )
        }

        if (series.isNotEmpty()) {
            result.add(
                Category(
                    CONTINUE_CATEGORY_ID,
                    "▶ SERIES PARA CONTINUAR"
                ) to series.map { item ->
                    continueItemToMovie(item)
                }
            )
        }

        return result
    }

      /**
       * Hands rvHomeRows to recentRowsAdapter and spreads the items across its three rows. The
       * hero comes from the first item, the most recently updated one. With no items it shows a
       * placeholder hero and a toast instead.
       */
      private fun showContinueWatchingContent() {
        showStandardContentArea()
        showingFavorites = false
        showingContinueWatching = true
        showingCatalog = false
        showingHome = false

        updateRecentButtonSelection()

        val movies = getContinueWatchingMovies()
        // Setting another adapter detaches categoryAdapter. showStandardContentArea reattaches it
        // when the user leaves this view.
        binding.rvHomeRows.adapter = recentRowsAdapter
        recentRowsAdapter.submitItems(movies)

        if (movies.isEmpty()) {
            binding.tvHeroLabel.text = "CONTINUAR VIENDO"
            binding.tvHeroTitle.text = "No tienes contenido pendiente"
            binding.tvHeroMetadata.text = "Películas y series"
            binding.tvHeroDescription.text = "El contenido que dejes a medias aparecerá aquí."
            binding.imgHeroBackground.setImageResource(R.drawable.bg_home_placeholder)
            Toast.makeText(this, "No tienes contenido pendiente", Toast.LENGTH_SHORT).show()
            return
        }

        // If the first card no longer matches a stored item, the hero keeps its previous text.
        findContinueItem(movies.first())?.let { updateContinueWatchingHero(it) }

        binding.rvHomeRows.scrollToPosition(0)
        // Focus is requested 120 ms later, giving the rows time to lay out. requestFirstItemFocus
        // does nothing if row 0 has no holder yet.
        binding.rvHomeRows.postDelayed(
            { recentRowsAdapter.requestFirstItemFocus(binding.rvHomeRows) },
            120L
        )
    }

    private fun updateRecentButtonSelection() {
        updateNavigationSelection(binding.btnRecent)
    }

    /**
     * Series show their displaySubtitle in the metadata, and movies a fixed label. The background
     * loads the backdrop if it is non-null, or else the poster.
     */
    private fun updateContinueWatchingHero(item: ContinueItem) {
        binding.tvHeroLabel.text = "CONTINUAR VIENDO"
        binding.tvHeroTitle.text = item.title
        binding.tvHeroMetadata.text = buildString {
            append(if (item.isSeries) item.displaySubtitle else "Película")
            append("  •  ")
            append("${item.progressPercent}% visto")
        }
        binding.tvHeroDescription.text = if (item.isSeries) {
            item.episodeTitle
                ?.takeIf { it.isNotBlank() }
                ?: "Continúa el episodio donde lo dejaste."
        } else {
            "Continúa la película desde el punto donde la dejaste."
        }

        // Glide shows the placeholder while loading and the same drawable on error, so a bad URL
        // leaves the default background.
        Glide.with(this)
            .load(item.backdropUrl ?: item.posterUrl)
            .centerCrop()
            .placeholder(R.drawable.bg_home_placeholder)
            .error(R.drawable.bg_home_placeholder)
            .into(binding.imgHeroBackground)
    }

      /**
       * Same pattern as continue-watching, but with favoritesManager's list and
       * favoriteRowsAdapter. The hero comes from the first favorite.
       */
      private fun showFavoriteContent() {
        showStandardContentArea()

        showingFavorites = true
        showingContinueWatching = false
        showingCatalog = false
        showingHome = false

        // Read on every call, so a change made through the dialogs or a removal shows the next
        // time this runs.
        val favorites = favoritesManager.getFavorites()
        updateFavoriteButtonSelection()

        binding.rvHomeRows.adapter = favoriteRowsAdapter
        favoriteRowsAdapter.submitItems(favorites)

        if (favorites.isEmpty()) {
            binding.tvHeroLabel.text = "FAVORITOS"
            binding.tvHeroTitle.text = "Tu lista está vacía"
            binding.tvHeroMetadata.text = "Agrega canales, películas o series"
            binding.tvHeroDescription.text =
                "Presiona FAVORITO en cualquier contenido para guardarlo aquí."
            binding.imgHeroBackground.setImageResource(R.drawable.bg_home_placeholder)
            Toast.makeText(this, "Todavía no has agregado favoritos", Toast.LENGTH_SHORT).show()
            return
        }

        updateFavoriteHero(favorites.first())

        binding.rvHomeRows.scrollToPosition(0)
        binding.rvHomeRows.postDelayed(
            { favoriteRowsAdapter.requestFirstItemFocus(binding.rvHomeRows) },
            120L
        )
    }

    /**
     * After QUITAR it rebuilds the whole favorites view, so the hero moves to the new first item
     * or to the empty placeholder.
     */
    private fun confirmRemoveFavorite(movie: Movie) {
        AlertDialog.Builder(this)
            .setTitle("Quitar de favoritos")
            .setMessage("¿Deseas quitar \"${movie.displayTitle}\" de tus favoritos?")
            .setNegativeButton("CANCELAR", null)
            .setPositiveButton("QUITAR") { _, _ ->
                favoritesManager.removeFavorite(movie)
                showFavoriteContent()
            }
            .show()
    }

    /**
     * Maps the card back to its stored item through findContinueItem. If none is found nothing is
     * removed, but the view is still redrawn.
     */
    private fun confirmRemoveRecent(movie: Movie) {
        AlertDialog.Builder(this)
            .setTitle("Quitar de continuar viendo")
            .setMessage("¿Deseas quitar \"${movie.displayTitle}\" de continuar viendo?")
            .setNegativeButton("CANCELAR", null)
            .setPositiveButton("QUITAR") { _, _ ->
                findContinueItem(movie)?.let { continueWatchingManager.removeItem(it.contentKey) }
                showContinueWatchingContent()
            }
            .show()
    }

    /**
     * The type label is chosen by isLive first, then isSeries, otherwise movie. Genre and rating
     * are appended only when present, and the rating never for live channels.
     */
    private fun updateFavoriteHero(favorite: Movie) {
        binding.tvHeroLabel.text = "FAVORITOS"
        binding.tvHeroTitle.text = favorite.displayTitle

        val typeText = when {
            favorite.isLive -> "TV en vivo"
            favorite.isSeries -> "Serie"
            else -> "Película"
        }
        val genre = favorite.genre?.takeIf { it.isNotBlank() }
        // Blank, "0" and "0.0" ratings count as missing. Other zero forms, such as "0,0", would
        // still be shown.
        val rating = favorite.rating?.takeIf {
            it.isNotBlank() && it != "0" && it != "0.0"
        }

        binding.tvHeroMetadata.text = buildString {
            append(typeText)
            genre?.let {
                append("  •  ")
                append(it)
            }
            rating?.let {
                if (!favorite.isLive) {
                    append("  •  ★ ")
                    append(it)
                }
            }
        }

        binding.tvHeroDescription.text = favorite.plot
            ?.takeIf { it.isNotBlank() }
            ?: when {
                favorite.isLive -> "Canal guardado en tu lista de favoritos."
                favorite.isSeries -> "Serie guardada en tu lista. Selecciona la portada para ver sus episodios."
                else -> "Película guardada en tu lista de favoritos."
            }

        Glide.with(this)
            .load(favorite.backdropUrl ?: favorite.posterUrl)
            .centerCrop()
            .placeholder(R.drawable.bg_home_placeholder)
            .error(R.drawable.bg_home_placeholder)
            .into(binding.imgHeroBackground)
    }

      private fun updateFavoriteButtonSelection() {
        updateNavigationSelection(binding.btnFavorites)
    }

    /**
     * Splits favorites into up to three rows: live, movies (neither live nor series) and series,
     * each row added only when non-empty.
     */
    private fun buildFavoriteCategories(favorites: List<Movie>): List<Pair<Category, List<Movie>>> {
        val result = mutableListOf<Pair<Category, List<Movie>>>()

        val liveFavorites = favorites.filter { it.isLive }
        val movieFavorites = favorites.filter { !it.isLive && !it.isSeries }
        val seriesFavorites = favorites.filter { it.isSeries }

        if (liveFavorites.isNotEmpty()) {
            result.add(
                Category(
                    categoryId = "favorites_live",
                    categoryName = "TV FAVORITA"
                ) to liveFavorites
            )
        }

        if (movieFavorites.isNotEmpty()) {
            result.add(
                Category(
                    categoryId = "favorites_movies",
                    categoryName = "PELÍCULAS FAVORITAS"
                ) to movieFavorites
            )
        }

        if (seriesFavorites.isNotEmpty()) {
            result.add(
                Category(
                    categoryId = "favorites_series",
                    categoryName = "SERIES FAVORITAS"
                ) to seriesFavorites
            )
        }

        return result
    }

    /**
     * Returns when the dialog has no list view. Otherwise it styles the list's selection and
     * dividers and makes D-pad navigation wrap from one end of the list to the other.
     */
    private fun configureCatalogDialogFocus(dialog: AlertDialog) {
        val listView = dialog.listView ?: return

        val density = resources.displayMetrics.density

        // StateListDrawable uses the first entry whose states match. So pressed wins over focused,
        // focused over selected, and the final wildcard makes every other state transparent.
        val selector = StateListDrawable().apply {
            addState(
                intArrayOf(android.R.attr.state_pressed),
                roundedDrawable(
                    density = density,
                    color = Color.parseColor("#7C3AED"),
                    strokeColor = Color.WHITE
                )
            )

            addState(
                intArrayOf(android.R.attr.state_focused),
                roundedDrawable(
                    density = density,
                    color = Color.parseColor("#7C3AED"),
                    strokeColor = Color.WHITE
                )
            )

            addState(
                intArrayOf(android.R.attr.state_selected),
                roundedDrawable(
                    density = density,
                    color = Color.parseColor("#6D28D9"),
                    strokeColor = Color.parseColor("#A78BFA")
                )
            )

            addState(
                StateSet.WILD_CARD,
                roundedDrawable(
                    density = density,
                    color = Color.TRANSPARENT
                )
            )
        }

        with(listView) {
            this.selector = selector
            isDrawSelectorOnTop = false

            divider = ColorDrawable(Color.parseColor("#22FFFFFF"))
            // dpToPx truncates, so at density 1.5 the 1 dp divider is 1 px.
            dividerHeight = dpToPx(density, 1)

            isFocusable = true
            // Focusable for D-pad and keys but not in touch mode, so touching an item does not
            // first move focus to it.
            isFocusableInTouchMode = false
            choiceMode = ListView.CHOICE_MODE_SINGLE

            // D-pad navigation wraps around at both ends of the list
            setOnKeyListener { _, keyCode, event ->
                if (event.action != KeyEvent.ACTION_DOWN) return@setOnKeyListener false
                // Key-up events and an empty list pass the key through unhandled.
                if (count <= 0) return@setOnKeyListener false

                // With no selection (-1), navigation counts from 0. Example with 3 items: DOWN
                // from 2 wraps to 0, and UP from 0 wraps to 2.
                val current = selectedItemPosition.takeIf { it >= 0 } ?: 0

                when (keyCode) {
                    KeyEvent.KEYCODE_DPAD_DOWN -> {
                        setSelection(if (current < count - 1) current + 1 else 0)
                        true
                    }

                    KeyEvent.KEYCODE_DPAD_UP -> {
                        setSelection(if (current > 0) current - 1 else count - 1)
                        true
                    }

                    else -> false
                }
            }

            // Posted so that the selection and focus apply after the list has been attached and
            // filled.
            post {
                setSelection(0)
                requestFocus()
            }
        }
    }

    /**
     * Builds a fill with a 10 dp corner radius, plus a 2 dp stroke only when a stroke color is
     * given.
     */
    private fun roundedDrawable(
        density: Float,
        color: Int,
        strokeColor: Int? = null
    ): GradientDrawable {
        return GradientDrawable().apply {
            cornerRadius = dpToPx(density, 10).toFloat()
            setColor(color)

            if (strokeColor != null) {
                setStroke(
                    dpToPx(density, 2),
                    strokeColor
                )
            }
        }
    }

    /**
     * Truncates toward zero. 10 dp at density 1.5 gives 15 px, and 1 dp gives 1 px.
     */
    private fun dpToPx(density: Float, value: Int): Int {
        return (value * density).toInt()
    }

    /**
     * Choice 0 maps to movies and 1 to series. Any other index returns without doing anything.
     */
    private fun showCatalogTypeSelector() {
        val options = arrayOf("Películas", "Series")

        val dialog = AlertDialog.Builder(this)
            .setTitle("Catálogo")
            .setItems(options) { _, which ->
                val type = when (which) {
                    0 -> ContentType.VOD
                    1 -> ContentType.SERIES
                    else -> return@setItems
                }

                showCatalogCategorySelector(type)
            }
            .create()

        // The focus styling is applied in the show listener, because the dialog's list view exists
        // only once the dialog is shown.
        dialog.setOnShowListener {
            configureCatalogDialogFocus(dialog)
        }

        dialog.show()
    }

    /**
     * Loads all streams of the type, then the server category names, falling back to names built
     * from the streams' own ids. It keeps the categories some stream uses, in the order they were
     * received, adds OTROS for unknown ids, and shows a dialog led by "Todas".
     */
    private fun showCatalogCategorySelector(type: ContentType) {
        showLoading(true)

        lifecycleScope.launch {
            try {
                val allMovies = withContext(Dispatchers.IO) {
                    showCatalogCategorySelectorStreams(type)
                }

                if (allMovies.isEmpty()) {
                    showLoading(false)
                    Toast.makeText(this@MainActivity, "No se encontró contenido disponible", Toast.LENGTH_SHORT).show()
                    return@launch
                }

                val serverCategories = withContext(Dispatchers.IO) {
                    showCatalogCategorySelectorServerCategories(type)
                }

                // With an empty server list, the local categories are built from the same streams.
                // Every stream is then known, and OTROS cannot appear.
                val categories = serverCategories.ifEmpty { buildLocalCategories(allMovies) }

                showLoading(false)

                // Example: streams with ids "5", blank and "9", and server categories "5" and "7",
                // give the used set {5, uncategorized, 9}. Only "5" is listed, and OTROS is added
                // because "uncategorized" and "9" are unknown.
                val categoryUsedByMovies = allMovies
                    .map { movie ->
                        movie.categoryId?.takeIf { it.isNotBlank() } ?: UNCATEGORIZED_ID
                    }
                    .toSet()

                val orderedCategories = mutableListOf<Category>()

                orderedCategories += categories.filter { category ->
                    category.categoryId in categoryUsedByMovies
                }

                val knownCategoryIds = categories
                    .map { it.categoryId }
                    .toSet()

                // Movies whose category is not among the known ones go into a synthetic "OTROS" bucket
                val hasOtherCategory = allMovies.any { movie ->
                    val categoryId = movie.categoryId?.takeIf { it.isNotBlank() } ?: UNCATEGORIZED_ID
                    categoryId !in knownCategoryIds
                }

                if (hasOtherCategory) {
                    // The synthetic id is matched in showCatalogSelection, where it selects items
                    // whose category is not in this list; both use OTHER_CATEGORY_ID.
                    orderedCategories += Category(
                        categoryId = OTHER_CATEGORY_ID,
                        categoryName = "OTROS"
                    )
                }

                if (orderedCategories.isEmpty()) {
                    Toast.makeText(this@MainActivity, "No se encontraron categorías", Toast.LENGTH_SHORT).show()
                    return@launch
                }

                // Dialog index 0 is "Todas", which passes a null category. Index n maps to
                // orderedCategories[n - 1].
                val options = listOf("Todas") + orderedCategories.map { it.categoryName }

                val dialog = AlertDialog.Builder(this@MainActivity)
                    .setTitle(
                        if (type == ContentType.VOD) {
                            "Catálogo de películas"
                        } else {
                            "Catálogo de series"
                        }
                    )
                    .setItems(options.toTypedArray()) { _, which ->
                        if (which == 0) {
                            showCatalogSelection(
                                type = type,
                                allMovies = allMovies,
                                categories = orderedCategories,
                                category = null
                            )
                        } else {
                            showCatalogSelection(
                                type = type,
                                allMovies = allMovies,
                                categories = orderedCategories,
                                category = orderedCategories[which - 1]
                            )
                        }
                    }
                    .create()

                dialog.setOnShowListener {
                    configureCatalogDialogFocus(dialog)
                }

                dialog.show()
            } catch (e: Exception) {
                // Any failure in either load hides loading, logs and shows a toast. No dialog
                // opens.
                showLoading(false)
                Log.e("IXRIVIK_CATALOG_FILTER", "Error cargando catálogo por categorías", e)
                Toast.makeText(this@MainActivity, "No se pudo abrir el catálogo", Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Filters the preloaded streams by the chosen category, where null means all, and drops movies
     * hidden by health. It then shows one row per category, or a single row for the chosen
     * category.
     */
    private fun showCatalogSelection(
        type: ContentType,
        allMovies: List<Movie>,
        categories: List<Category>,
        category: Category?
    ) {
        // Called before the flags change, so a catalog opened from favorites or recent gets
        // categoryAdapter back on the list.
        showStandardContentArea()

        showingFavorites = false
        showingContinueWatching = false
        showingCatalog = true
        showingHome = false
        currentType = type

        updateCatalogButtonSelection()

        val filteredByCategory = if (category == null) {
            allMovies
        } else {
            allMovies.filter { movie ->
                val movieCategoryId = movie.categoryId?.takeIf { it.isNotBlank() } ?: UNCATEGORIZED_ID

                if (category.categoryId == OTHER_CATEGORY_ID) {
                    // The known ids are those passed in, which include the "__IXRIVIK_OTHER__"
                    // entry itself; a real item whose categoryId has that exact value would not
                    // appear under OTROS.
                    val knownIds = categories
                        .map { it.categoryId }
                        .toSet()

                    movieCategoryId !in knownIds
                } else {
                    movieCategoryId == category.categoryId
                }
            }
        }

        val safeItems = filterContentByHealth(
            type = type,
            streams = filteredByCategory
        )

        // For "Todas", rows follow the passed category order, and leftover streams go to OTROS
        // through mapStreamsByCategory. For one category, the row is omitted when nothing survives
        // the health filter.
        val rows = if (category == null) {
            mapStreamsByCategory(
                categories = categories,
                allStreams = safeItems
            )
        } else {
            if (safeItems.isEmpty()) {
                emptyList()
            } else {
                listOf(category to safeItems)
            }
        }

        categoryAdapter.updateData(rows)

        binding.tvHeroLabel.text = "CATÁLOGO"

        val categoryTitle = category?.categoryName ?: "Todas"

        binding.tvHeroTitle.text =
            if (type == ContentType.VOD) {
                "Películas · $categoryTitle"
            } else {
                "Series · $categoryTitle"
            }

        // Counts the items after the health filter, so hidden movies are not included.
        binding.tvHeroMetadata.text = "${safeItems.size} títulos"

        binding.tvHeroDescription.text =
            if (category == null) {
                "Explora todas las categorías disponibles."
            } else {
                "Mostrando contenido de $categoryTitle."
            }

        // Replaces the label, title, metadata and description set just above whenever some item
        // has a poster URL. Those texts stay only when no item has one.
        updateRandomHero(
            items = safeItems,
            type = type
        )

        if (rows.isEmpty()) {
            Toast.makeText(this, "No hay contenido disponible en esta categoría", Toast.LENGTH_SHORT).show()
        } else {
            // Focus is requested after a post, a full layout pass and another post, so the first
            // row's card views exist when requestFocusAtFirstMovie runs.
            binding.rvHomeRows.scrollToPosition(0)
            binding.rvHomeRows.post {
                binding.root.doOnLayout {
                    binding.rvHomeRows.post {
                        categoryAdapter.requestFocusAtFirstMovie(binding.rvHomeRows)
                    }
                }
            }
        }

        Log.d(
            "IXRIVIK_CATALOG_FILTER",
            "type=${type.name} | category=$categoryTitle | items=${safeItems.size}"
        )
    }

    /**
     * Builds a hero for one catalog item: the kind label, then year, genre and rating when
     * present, the plot or a hint to open details, and a background image.
     */
    private fun updateCatalogFocusedHero(movie: Movie) {
        binding.tvHeroLabel.text = if (movie.isSeries) "SERIE" else "PELÍCULA"
        binding.tvHeroTitle.text = movie.displayTitle

        // Without a usable year, take the first 19xx/20xx year found in the release date
        val year = movie.year?.trim()?.takeIf { it.isNotBlank() && it != "0" }
            ?: (movie.seriesReleaseDate?.takeIf { it.isNotBlank() }
                ?: movie.releaseDate?.takeIf { it.isNotBlank() })?.let { date ->
                Regex("(19|20)\\d{2}").find(date)?.value
            }

        val genre = movie.genre?.trim()?.takeIf { it.isNotBlank() }

        val rating = movie.rating?.trim()
            ?.takeIf { it.isNotBlank() && it != "0" && it != "0.0" }

        binding.tvHeroMetadata.text = buildString {
            append(if (movie.isSeries) "Serie" else "Película")
            if (year != null) append("  •  ").append(year)
            if (genre != null) append("  •  ").append(genre)
            if (rating != null) append("  •  ★ ").append(rating)
        }

        binding.tvHeroDescription.text =
            movie.plot?.trim()?.takeIf { it.isNotBlank() }
                ?: if (movie.isSeries) {
                    "Selecciona la serie para consultar sus temporadas y episodios."
                } else {
                    "Selecciona la película para consultar todos sus detalles."
                }

        // The image URL is the first non-blank of backdrop, poster and cover.
        val backdropUrl = movie.backdropUrl?.takeIf { it.isNotBlank() }
            ?: movie.posterUrl?.takeIf { it.isNotBlank() }
            ?: movie.cover?.takeIf { it.isNotBlank() }

        Glide.with(this)
            .load(backdropUrl)
            .centerCrop()
            .placeholder(R.drawable.bg_home_placeholder)
            .error(R.drawable.bg_home_placeholder)
            .into(binding.imgHeroBackground)
    }

    /**
     * Posted, so focus is requested after the first layout. The Live button gets initial focus
     * even though Home is the highlighted tab.
     */
    private fun configureInitialFocus() {
        binding.btnLive.post {
            binding.btnLive.requestFocus()
        }
    }

    /**
     * Covers all ten top buttons, including those that updateNavigationSelection never tints.
     */
    private fun configureButtonFocusEffects() {
        val buttons = listOf(
            binding.btnHome,
            binding.btnLive,
            binding.btnMovies,
            binding.btnSeries,
            binding.btnFavorites,
            binding.btnRecent,
            binding.btnCatalog,
            binding.btnSearch,
            binding.btnSettings,
            binding.btnLogout
        )

        // A focused button grows to 107 % over 150 ms and is raised to elevation 18. Losing focus
        // returns it to 100 % and elevation 2.
        buttons.forEach { button ->
            button.setOnFocusChangeListener { view, hasFocus ->
                view.animate()
                    .scaleX(if (hasFocus) 1.07f else 1.0f)
                    .scaleY(if (hasFocus) 1.07f else 1.0f)
                    .setDuration(150)
                    .start()

                view.elevation = if (hasFocus) 18f else 2f
            }
        }
    }

    /**
     * Leaves any special view and shows the catalog for one type. It reloads unless the same type
     * is already loaded and no special view was showing, in which case it only scrolls to the top.
     */
    private fun selectContentType(type: ContentType) {
        showStandardContentArea()

        val needsReload = showingFavorites || showingContinueWatching
        showingFavorites = false
        showingContinueWatching = false
        showingCatalog = false
        showingHome = false

        // needsReload is true after favorites or recent, because those views replaced the list's
        // adapter.
        if (!needsReload && currentType == type && categoryAdapter.itemCount > 0) {
            binding.rvHomeRows.smoothScrollToPosition(0)
            return
        }

        currentType = type

        updateHeroContent(type)
        updateSelectedButton(type)
        loadCategorizedContent(type)
    }

    /**
     * Sets static hero texts for each type before its catalog loads. displayCatalog later replaces
     * them when a random item with a poster exists.
     */
    private fun updateHeroContent(type: ContentType) {
        when (type) {
            ContentType.LIVE -> {
                binding.tvHeroLabel.text = "TV EN VIVO"
                binding.tvHeroTitle.text = "Tus canales favoritos"
                binding.tvHeroMetadata.text = "Noticias  •  Deportes  •  Entretenimiento"
                binding.tvHeroDescription.text =
                    "Explora todos los canales disponibles organizados por categorías."
            }

            ContentType.VOD -> {
                binding.tvHeroLabel.text = "PELÍCULAS"
                binding.tvHeroTitle.text = "Cine para disfrutar"
                binding.tvHeroMetadata.text =
                    "Acción  •  Drama  •  Comedia"
                binding.tvHeroDescription.text =
                    "Descubre películas organizadas por género y comienza a reproducirlas al instante."
            }

            ContentType.SERIES -> {
                binding.tvHeroLabel.text = "SERIES"
                binding.tvHeroTitle.text = "Historias para continuar"
                binding.tvHeroMetadata.text =
                    "Temporadas  •  Episodios  •  Estrenos"
                binding.tvHeroDescription.text =
                    "Explora las series disponibles y encuentra rápidamente tus contenidos favoritos."
            }
        }
    }

    /**
     * Picks a random item with a non-blank poster URL. With none it returns and leaves the hero as
     * it was. For VOD and series the metadata adds the rating when it is non-blank.
     */
    private fun updateRandomHero(items: List<Movie>, type: ContentType) {
        val candidate = items.filter { !it.posterUrl.isNullOrBlank() }.randomOrNull() ?: return
        binding.tvHeroLabel.text = when (type) {
            ContentType.LIVE -> "CANAL DESTACADO"
            ContentType.VOD -> "ESTRENO DESTACADO"
            ContentType.SERIES -> "SERIE DESTACADA"
        }
        binding.tvHeroTitle.text = candidate.displayTitle
        binding.tvHeroMetadata.text = when (type) {
            ContentType.LIVE -> "TV en vivo"
            ContentType.VOD -> candidate.rating
                ?.takeIf { it.isNotBlank() }
                ?.let { "Pel\u00edcula  \u2022  \u2605 $it" }
                ?: "Pel\u00edcula"
            ContentType.SERIES -> candidate.rating
                ?.takeIf { it.isNotBlank() }
                ?.let { "Serie  \u2022  \u2605 $it" }
                ?: "Serie"
        }
        binding.tvHeroDescription.text = "Selecciona una portada para consultar todos los detalles."
        Glide.with(this)
            .load(candidate.backdropUrl)
            .centerCrop()
            .into(binding.imgHeroBackground)
    }

    /**
     * VOD leaves the current highlight alone. Live and series highlight their button only while no
     * special view flag is set.
     */
    private fun updateSelectedButton(type: ContentType) {
        when (type) {
            ContentType.VOD -> Unit
            ContentType.LIVE -> if (!showingFavorites && !showingContinueWatching && !showingCatalog) {
                updateNavigationSelection(binding.btnLive)
            }
            ContentType.SERIES -> if (!showingFavorites && !showingContinueWatching && !showingCatalog) {
                updateNavigationSelection(binding.btnSeries)
            }
        }
    }

    /**
     * Works in three stages for one type. First it shows local streams with categories built from
     * their ids. Next it swaps in server category names when available. Finally, when a refresh is
     * due and succeeds, it reloads streams and categories and redraws. Each stage first checks
     * currentType, so a later type switch wins.
     */
    private fun loadCategorizedContent(type: ContentType) {
        showLoading(true)
        lifecycleScope.launch {
            try {
                var localStreams = withContext(Dispatchers.IO) { categorizedStreamsContent(type) }
                // Empty local data triggers one awaited sync and a second read before the method
                // gives up.
                if (localStreams.isEmpty()) {
                    val syncResult = withContext(Dispatchers.IO) { firstSyncResult() }
                    logCatalogSyncResult(syncResult)
                    localStreams = withContext(Dispatchers.IO) { categorizedStreamsContent(type) }
                }
                // Dropped if the user picked another type while this one was loading.
                if (currentType != type) return@launch

                if (localStreams.isEmpty()) {
                    showLoading(false)
                    categoryAdapter.updateData(emptyList())
                    Toast.makeText(
                        this@MainActivity,
                        "No se encontr\u00f3 contenido disponible",
                        Toast.LENGTH_SHORT
                    ).show()
                    return@launch
                }

                val localCategories = buildLocalCategories(localStreams)
                displayCatalog(type, localStreams, localCategories)
                showLoading(false)

                // Fetched after the local catalog is already visible. An empty result, meaning
                // failure or no categories, keeps the locally built names.
                val serverCategories = withContext(Dispatchers.IO) { loadCategorizedContentServerCategories(type) }
                if (currentType == type && serverCategories.isNotEmpty()) {
                    displayCatalog(type, localStreams, serverCategories)
                }

                // A sync result other than Success only gets logged. The rows already shown stay
                // as they are.
                if (catalogSyncManager.isRefreshDue()) {
                    val refreshResult = withContext(Dispatchers.IO) { loadCategorizedContentSyncResult() }
                    logCatalogSyncResult(refreshResult)
                    if (refreshResult is CatalogSyncManager.SyncResult.Success && currentType == type) {
                        val refreshedStreams = withContext(Dispatchers.IO) { refreshedStreamsContent(type) }
                        val refreshedCategories = withContext(Dispatchers.IO) { refreshedCategoriesContent(type) }
                        if (refreshedStreams.isNotEmpty() && currentType == type) {
                            val categories = if (refreshedCategories.isNotEmpty()) {
                                refreshedCategories
                            } else {
                                buildLocalCategories(refreshedStreams)
                            }
                            displayCatalog(type, refreshedStreams, categories)
                        }
                    }
                }
            } catch (exception: Exception) {
                Log.e(tag, "Error cargando contenido local ${type.name}", exception)
                // Only the load for the current type shows an error. A failure in an abandoned
                // load is just logged.
                if (currentType == type) {
                    showLoading(false)
                    Toast.makeText(
                        this@MainActivity,
                        "No se pudo cargar el contenido local",
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }
        }
    }

    /**
     * Maps each type to the matching repository list.
     */
    suspend fun getCachedStreams(type: ContentType): List<Movie> {
        return when (type) {
            ContentType.VOD -> catalogRepository.getAllMovies()
            ContentType.SERIES -> catalogRepository.getAllSeries()
            ContentType.LIVE -> catalogRepository.getAllLive()
        }
    }

    /**
     * Calls the category endpoint for the type with the stored credentials. A non-success
     * response, a null body or any exception gives an empty list, which callers read as no server
     * categories.
     */
    suspend fun loadCategoryNames(type: ContentType): List<Category> {
        return try {
            val apiService = RetrofitClient.getApiService(serverUrl)
            val response = when (type) {
                ContentType.VOD -> apiService.getVodCategories(username, password)
                ContentType.SERIES -> apiService.getSeriesCategories(username, password)
                ContentType.LIVE -> apiService.getLiveCategories(username, password)
            }

            if (response.isSuccessful) {
                response.body() ?: emptyList()
            } else {
                emptyList()
            }
        } catch (e: Exception) {
            Log.w(tag, "No se pudieron actualizar los nombres de categorías ${type.name}", e)
            emptyList()
        }
    }

    /**
     * Example: ids ["3", "", "3", "8"] give three categories in first-seen order: "CATEGORÍA 3",
     * "SIN CATEGORÍA" and "CATEGORÍA 8".
     */
    private fun buildLocalCategories(streams: List<Movie>): List<Category> {
        return streams
            .map { stream -> stream.categoryId?.takeIf { it.isNotBlank() } ?: UNCATEGORIZED_ID }
            .distinct()
            .map { categoryId ->
                Category(
                    categoryId = categoryId,
                    categoryName = if (categoryId == UNCATEGORIZED_ID) {
                        "SIN CATEGORÍA"
                    } else {
                        "CATEGORÍA $categoryId"
                    }
                )
            }
    }

    /**
     * Runs the VOD health filter on each row and drops rows left empty.
     */
    private fun filterCategoriesByHealth(
        categories: List<Pair<Category, List<Movie>>>
    ): List<Pair<Category, List<Movie>>> {
        return categories.mapNotNull { (category, streams) ->
            val filteredStreams = filterContentByHealth(
                type = ContentType.VOD,
                streams = streams
            )

            if (filteredStreams.isEmpty()) null else category to filteredStreams
        }
    }

    /**
     * Only VOD is filtered. Entries with streamId <= 0 always pass. Others pass when the health
     * manager allows "movie_<streamId>". Example: 10 movies with 2 hidden log total=10,
     * visibles=8, ocultas=2.
     */
    private fun filterContentByHealth(
        type: ContentType,
        streams: List<Movie>
    ): List<Movie> {
        if (type != ContentType.VOD) {
            return streams
        }

        val filtered = streams.filter { stream ->
            if (stream.streamId <= 0) {
                true
            } else {
                val contentKey = "movie_${stream.streamId}"
                contentHealthManager.shouldBeVisible(contentKey)
            }
        }

        Log.d(
            "IXRIVIK_HEALTH_CATALOG",
            "VOD total=${streams.size} | visibles=${filtered.size} | ocultas=${streams.size - filtered.size}"
        )

        return filtered
    }

    /**
     * Every guard returns before the flag is set, so a call with an empty list or missing
     * credentials still lets a later call start the scan.
     */
    private fun startMovieHealthScanBatch(movies: List<Movie>) {
        if (movieHealthScanStarted) return
        if (movies.isEmpty()) return
        if (username.isBlank() || password.isBlank()) return
        if (serverUrl.isBlank()) return

        movieHealthScanStarted = true

        lifecycleScope.launch(Dispatchers.IO) {
            with(this@MainActivity) {
                runMovieHealthScanBatch(
                    movies = movies
                )
            }
        }
    }

    /**
     * Same once-only guard pattern as the scan batch, with its own flag, for the metadata
     * diagnostic.
     */
    private fun startMovieMetadataDiagnostic(roomMovies: List<Movie>) {
        if (movieMetadataDiagStarted) return
        if (roomMovies.isEmpty()) return
        if (username.isBlank() || password.isBlank()) return
        if (serverUrl.isBlank()) return

        movieMetadataDiagStarted = true

        lifecycleScope.launch(Dispatchers.IO) {
            with(this@MainActivity) {
                runMovieMetadataDiagnostic(
                    roomMovies = roomMovies
                )
            }
        }
    }

    /**
     * Unlike the other starters, this one does not require credentials or a server URL.
     */
    private fun startMoviePosterDiagnostic(movies: List<Movie>) {
        if (moviePosterDiagStarted) return
        if (movies.isEmpty()) return

        moviePosterDiagStarted = true

        lifecycleScope.launch(Dispatchers.IO) {
            runMoviePosterDiagnostic(movies)
        }
    }

    private fun startMovieCategoryDiagnostic(movies: List<Movie>) {
        if (movieCategoryDiagStarted) return
        if (movies.isEmpty()) return
        if (username.isBlank() || password.isBlank()) return
        if (serverUrl.isBlank()) return

        movieCategoryDiagStarted = true

        lifecycleScope.launch(Dispatchers.IO) {
            with(this@MainActivity) {
                runMovieCategoryDiagnostic(
                    movies = movies
                )
            }
        }
    }

    /**
     * Draws a loaded catalog if its type is still current. For VOD it first starts the health scan
     * and three diagnostics with the unfiltered streams, each of which starts at most once.
     */
    private fun displayCatalog(type: ContentType, streams: List<Movie>, categories: List<Category>) {
        if (currentType != type) return

        if (type == ContentType.VOD) {
            startMovieHealthScanBatch(streams)
            startMovieMetadataDiagnostic(streams)
            startMoviePosterDiagnostic(streams)
            startMovieCategoryDiagnostic(streams)
        }

        // copia sin filtro de salud
        lastDisplayedCategories = mapStreamsByCategory(categories, streams)

        // Only this filtered list feeds the adapter and the hero. The unfiltered copy is kept
        // above for onResume.
        val visibleStreams = filterContentByHealth(
            type = type,
            streams = streams
        )

        val mappedCategories = mapStreamsByCategory(categories, visibleStreams)

        // The continue-watching row goes first for VOD and SERIES only.
        val categoriesForAdapter = when (type) {
            ContentType.VOD,
            ContentType.SERIES -> prependContinueWatching(
                categories = mappedCategories,
                type = type
            )

            else -> mappedCategories
        }

        categoryAdapter.updateData(categoriesForAdapter)
        updateRandomHero(visibleStreams, type)

        if (categoriesForAdapter.isNotEmpty()) {
            binding.rvHomeRows.scrollToPosition(0)
        }
    }

    /**
     * Known categories keep the order of the given list and are dropped when they have no streams.
     * Each stream whose id (blank counts as uncategorized) is not in the list goes to a trailing
     * OTROS row, so no stream is lost. Example: categories [A, B] and streams with ids A, C and
     * blank give a row A with one stream and OTROS with two. B is skipped.
     */
    private fun mapStreamsByCategory(
        categories: List<Category>,
        allStreams: List<Movie>
    ): List<Pair<Category, List<Movie>>> {

        val knownIds = categories
            .map { it.categoryId }
            .toSet()

        // Solo usar películas cuya categoría está en la lista recibida.
        val apiStreams = allStreams.filter { stream ->
            val categoryId = stream.categoryId?.takeIf { it.isNotBlank() } ?: UNCATEGORIZED_ID
            knownIds.contains(categoryId)
        }

        val grouped = apiStreams.groupBy { stream ->
            stream.categoryId?.takeIf { it.isNotBlank() } ?: UNCATEGORIZED_ID
        }

        // Iterates the category list rather than the groups, so row order follows the categories
        // and not the streams.
        val mappedCategories = categories.mapNotNull { category ->
            val streams = grouped[category.categoryId].orEmpty()
            if (streams.isEmpty()) null else category to streams
        }.toMutableList()

        // Películas cuya categoría NO está en la lista recibida.
        // No se eliminan; se agrupan en OTROS al final de la lista.
        val orphanStreams = allStreams.filter { stream ->
            val categoryId = stream.categoryId?.takeIf { it.isNotBlank() } ?: UNCATEGORIZED_ID
            !knownIds.contains(categoryId)
        }

        // The log lists the distinct raw ids of the orphans. Blank ids appear as empty entries and
        // null ids are left out.
        if (orphanStreams.isNotEmpty()) {
            val orphanCategory = Category(
                categoryId = OTHER_CATEGORY_ID,
                categoryName = "OTROS"
            )

            mappedCategories += orphanCategory to orphanStreams

            Log.d(
                "IXRIVIK_CATEGORY_CLEAN",
                "Categorías huérfanas agrupadas en OTROS | peliculas=${orphanStreams.size} | ids=${orphanStreams.mapNotNull { it.categoryId }.distinct().joinToString(",")}"
            )
        }

        return mappedCategories
    }

    // =========================================================
    // SINCRONIZACIÓN DE CATÁLOGO
    // =========================================================

    private fun logCatalogSyncResult(result: CatalogSyncManager.SyncResult) {
        // Logs each sync outcome at a level matching its kind. Errors and cache fallbacks carry
        // their exception.
        when (result) {
            is CatalogSyncManager.SyncResult.Success -> {
                Log.d(
                    "CATALOG_SYNC",
                    "Catálogo actualizado: TV=${result.counts.live}, Películas=${result.counts.movies}, Series=${result.counts.series}"
                )
            }

            is CatalogSyncManager.SyncResult.UsingCache -> {
                Log.d(
                    "CATALOG_SYNC",
                    "Usando catálogo local: TV=${result.counts.live}, Películas=${result.counts.movies}, Series=${result.counts.series}"
                )
            }

            is CatalogSyncManager.SyncResult.CacheFallback -> {
                Log.w(
                    "CATALOG_SYNC",
                    "Se conserva la caché local. ${result.message}",
                    result.exception
                )
            }

            is CatalogSyncManager.SyncResult.Error -> {
                Log.e("CATALOG_SYNC", result.message, result.exception)
            }
        }
    }

    // =========================================================
    // PELÍCULAS
    // =========================================================

    // Detalle profesional de película
    private fun showMovieDetails(movie: Movie) {
        // Only one details dialog at a time: a request while one is attached under this tag is
        // ignored.
        if (supportFragmentManager.findFragmentByTag(
                "MovieDetailsDialog"
            ) != null
        ) {
            return
        }

        MovieDetailsDialog.newInstance(movie)
            .show(supportFragmentManager, "MovieDetailsDialog")
    }

    // =========================================================
    // FAVORITOS
    // =========================================================

    override fun onToggleFavorite(movie: Movie) {
        // The returned value is treated as the new state: true means the item is now a favorite.
        val isFavorite = favoritesManager.toggleFavorite(movie)

        val message = if (isFavorite) {
            "${movie.displayTitle} agregado a Favoritos"
        } else {
            "${movie.displayTitle} eliminado de Favoritos"
        }

        Toast.makeText(
            this,
            message,
            Toast.LENGTH_SHORT
        ).show()

        // Redraws only while favorites is visible, so a removal made from the dialog updates those
        // rows right away.
        if (showingFavorites) {
            showFavoriteContent()
        }
    }

    // =========================================================
    // REPRODUCCIÓN
    // =========================================================

    private fun showLoading(isLoading: Boolean) {
        binding.homeLoadingContainer.visibility =
            if (isLoading) {
                View.VISIBLE
            } else {
                View.GONE
            }
    }

    // =========================================================
    // REPRODUCCIÓN MOVIE / SERIES
    // =========================================================

    override fun onPlayMovie(movie: Movie) {
        // Series go to the episode dialog, because buildStreamUrl throws for series.
        if (movie.isSeries) {
            showSeriesDetails(movie)
            return
        }

        openSelectedContent(movie)
    }

    // Lanza el reproductor para películas y TV.
    // Las series no entran por aquí; para ellas se abre el detalle de episodios.
    private fun openSelectedContent(selectedMovie: Movie) {
        // Live items get only the URL, name and type. Movies also get a movie continue key,
        // metadata and the stored resume position, or 0 when nothing is stored.
        val streamUrl = buildStreamUrl(selectedMovie)
        val channelName = selectedMovie.displayTitle
        val contentType = when {
            selectedMovie.isLive -> "LIVE"
            selectedMovie.isSeries -> "SERIES"
            else -> "MOVIE"
        }

        val playerIntent = Intent(
            this,
            PlayerActivity::class.java
        ).apply {
            putExtra("STREAM_URL", streamUrl)
            putExtra("CHANNEL_NAME", channelName)
            putExtra("CONTENT_TYPE", contentType)

            // Keyed by streamId. A resumed movie therefore starts from positionMs saved under the
            // same key.
            if (!selectedMovie.isLive) {
                val contentKey =
                    ContinueItem.createMovieKey(selectedMovie.streamId)

                val savedItem =
                    continueWatchingManager.getItem(contentKey)

                putExtra("CONTENT_KEY", contentKey)
                putExtra(
                    "CONTENT_TITLE",
                    selectedMovie.displayTitle
                )
                putExtra(
                    "MOVIE_ID",
                    selectedMovie.streamId
                )
                putExtra(
                    "POSTER_URL",
                    selectedMovie.posterUrl
                )
                putExtra(
                    "BACKDROP_URL",
                    selectedMovie.backdropUrl
                )
                putExtra(
                    "START_POSITION_MS",
                    savedItem?.positionMs ?: 0L
                )
            }
        }

        startActivity(playerIntent)
    }

    // =========================================================
    // SERIES
    // =========================================================

    override fun onEpisodeSelected(
        series: Movie,
        episode: Episode
    ) {
        // Called back by SeriesDetailsDialog when the user picks an episode.
        openSelectedEpisode(
            series = series,
            episode = episode
        )
    }

    /**
     * Refuses a non-positive seriesId with a toast. Otherwise it opens one episode dialog at a
     * time and passes it the credentials and server.
     */
    private fun showSeriesDetails(series: Movie) {
        if (series.seriesId <= 0) {
            Toast.makeText(
                this,
                "No se encontró el identificador de esta serie",
                Toast.LENGTH_SHORT
            ).show()
            return
        }

        if (supportFragmentManager.findFragmentByTag(
                "SeriesDetailsDialog"
            ) != null
        ) {
            return
        }

        SeriesDetailsDialog.newInstance(
            series = series,
            username = username,
            password = password,
            serverUrl = serverUrl
        ).show(
            supportFragmentManager,
            "SeriesDetailsDialog"
        )
    }

    /**
     * Builds the episode URL from the server with any trailing slash trimmed. Example: episode 77
     * with extension ".mkv" gives <server>/series/<user>/<pass>/77.mkv, and a missing extension
     * gives .mp4.
     */
    private fun openSelectedEpisode(
        series: Movie,
        episode: Episode
    ) {
        if (episode.id <= 0) {
            Toast.makeText(
                this,
                "El episodio seleccionado no tiene un ID válido",
                Toast.LENGTH_SHORT
            ).show()
            return
        }

        // Strips whitespace and a leading dot, so "mkv", ".mkv" and " .mkv " give the same suffix.
        val extension = episode.extension
            ?.trim()
            ?.removePrefix(".")
            ?.takeIf { it.isNotBlank() }
            ?: "mp4"

        val streamUrl =
            "${serverUrl.trimEnd('/')}/series/${username}/${password}/${episode.id}.$extension"

        val episodeNumber = episode.episodeNumber
        val rawEpisodeTitle =
            episode.title?.takeIf { it.isNotBlank() }
                ?: "Episodio $episodeNumber"

        val cleanEpisodeTitle =
            cleanSeriesEpisodeTitle(
                rawEpisodeTitle,
                series.displayTitle
            )

        // The key belongs to the series, not the episode, so each series holds a single resume
        // entry.
        val contentKey =
            ContinueItem.createSeriesKey(series.seriesId)

        val savedItem =
            continueWatchingManager.getItem(contentKey)

        val playerIntent = Intent(
            this,
            PlayerActivity::class.java
        ).apply {
            putExtra("STREAM_URL", streamUrl)
            putExtra("CHANNEL_NAME", series.displayTitle)
            putExtra("CONTENT_TYPE", "SERIES")

            putExtra("CONTENT_KEY", contentKey)
            putExtra("CONTENT_TITLE", series.displayTitle)
            putExtra("SERIES_TITLE", series.displayTitle)

            putExtra("POSTER_URL", series.posterUrl)
            putExtra("BACKDROP_URL", series.backdropUrl)

            putExtra("SERIES_ID", series.seriesId)
            putExtra("EPISODE_ID", episode.id)
            putExtra("EPISODE_NUMBER", episode.episodeNumber)
            putExtra("SEASON_NUMBER", episode.season)
            putExtra("EPISODE_TITLE", cleanEpisodeTitle)

            // The saved position is reused only when it was stored for this same episode id. Any
            // other episode starts at 0.
            putExtra(
                "START_POSITION_MS",
                if (
                    savedItem != null &&
                    savedItem.episodeId == episode.id
                ) {
                    savedItem.positionMs
                } else {
                    0L
                }
            )
        }

        startActivity(playerIntent)
    }

    /**
     * Resumes from the stored item alone. The URL is used as saved rather than rebuilt, and the
     * start position is the stored positionMs.
     */
    private fun openContinueWatchingItem(item: ContinueItem) {
        val streamUrl = item.streamUrl

        // A blank episode title becomes "Episodio <number>" in the player name.
        val channelName = if (item.isSeries) {
            val episodeTitle =
                item.episodeTitle
                    ?.takeIf { it.isNotBlank() }
                    ?: "Episodio ${item.episodeNumber}"

            "${item.title} · $episodeTitle"
        } else {
            item.title
        }

        val contentType =
            if (item.isSeries) "SERIES" else "MOVIE"

        val playerIntent = Intent(
            this,
            PlayerActivity::class.java
        ).apply {
            putExtra("STREAM_URL", streamUrl)
            putExtra("CHANNEL_NAME", channelName)
            putExtra("CONTENT_TYPE", contentType)

            putExtra("CONTENT_KEY", item.contentKey)
            putExtra("CONTENT_TITLE", item.title)
            putExtra("POSTER_URL", item.posterUrl)
            putExtra("BACKDROP_URL", item.backdropUrl)
            putExtra("START_POSITION_MS", item.positionMs)

            if (item.isSeries) {
                putExtra("SERIES_TITLE", item.title)
                putExtra("SERIES_ID", item.seriesId)
                putExtra("EPISODE_ID", item.episodeId)
                putExtra("EPISODE_NUMBER", item.episodeNumber)
                putExtra("SEASON_NUMBER", item.seasonNumber)
                putExtra("EPISODE_TITLE", item.episodeTitle)
            } else {
                putExtra("MOVIE_ID", item.movieId)
            }
        }

        startActivity(playerIntent)
    }

    /**
     * Trims the episode title and removes a leading copy of the series title, then removes a
     * leading "Episodio <n>" marker.
     */
    private fun cleanSeriesEpisodeTitle(
        rawTitle: String,
        seriesTitle: String
    ): String {
        var title = rawTitle.trim()

        // Longer separators are tried first, so "Show: Pilot" with series "Show" becomes "Pilot"
        // rather than ": Pilot". A blank series title skips this step.
        if (seriesTitle.isNotBlank()) {
            title = title
                .removePrefix("$seriesTitle: ")
                .removePrefix("$seriesTitle - ")
                .removePrefix(seriesTitle)
                .trim()
        }

        title = title
            .replace(
                Regex(
                    "",
                    RegexOption.IGNORE_CASE
                ),
                ""
            )
            .trim()

        // Removes a leading "Episodio" word, its number and an optional "-", "·" or ":" separator,
        // ignoring case. For "episodio 4 - Pilot" that leaves "Pilot".
        return title
            .replace(
                Regex(
                    "^Episodio\\s+\\d+\\s*[-·:]?\\s*",
                    RegexOption.IGNORE_CASE
                ),
                ""
            )
            .trim()
    }

    // =========================================================
    // UTILIDADES
    // =========================================================

    // Construye la URL según el tipo real de contenido.
    // Para series no se usa este método; se usa openSelectedEpisode().
    private fun buildStreamUrl(
        movie: Movie
    ): String {
        // Live gives <server>/live/<user>/<pass>/<streamId> with no extension. A movie gives
        // <server>/movie/<user>/<pass>/<streamId>.<ext>, where ext defaults to mp4.
        val normalizedServer =
            serverUrl.trimEnd('/')

        return when {
            movie.isLive -> {
                "$normalizedServer/live/$username/$password/${movie.streamId}"
            }

            // error() throws IllegalStateException, so callers must send series through
            // openSelectedEpisode instead.
            movie.isSeries -> {
                error(
                    "Una serie necesita un episodio seleccionado"
                )
            }

            else -> {
                val extension =
                    movie.containerExtension
                        ?.trim()
                        ?.removePrefix(".")
                        ?.takeIf {
                            it.isNotBlank()
                        } ?: "mp4"

                "$normalizedServer/movie/$username/$password/${movie.streamId}.$extension"
            }
        }
    }

    // Valida la sesión como máximo cada 30 s, salvo que se fuerce.
    private fun validateCurrentSession(
        force: Boolean = false
    ) {
        // Skips while a check is in flight, after termination has begun, or while the activity is
        // closing.
        if (
            sessionValidationRunning ||
            sessionTerminationStarted ||
            isFinishing ||
            isDestroyed
        ) {
            return
        }

        val now = System.currentTimeMillis()

        // Example: onResume at t = 0 and again at t = 20 s starts only the first check. A forced
        // timer call still runs unless a check is already in flight.
        if (
            !force &&
            now - lastSessionValidationAt < MINIMUM_VALIDATION_INTERVAL_MS
        ) {
            return
        }

        sessionValidationRunning = true
        // The timestamp is taken when the check starts, not when it finishes, so the 30-second
        // window counts from the start.
        lastSessionValidationAt = now

        lifecycleScope.launch {
            val result = withContext(Dispatchers.IO) {
                validateSessionResult()
            }

            // Cleared before the lifecycle check, so a completed check never blocks later ones.
            sessionValidationRunning = false

            // A result arriving after logout or while closing is dropped, so no dialog is shown on
            // a finishing activity.
            if (
                sessionTerminationStarted ||
                isFinishing ||
                isDestroyed
            ) {
                return@launch
            }

            handleSessionValidationResult(result)
        }
    }

    /**
     * Valid restores the account text. NoInternet and ServerError only log and keep the session.
     * Expired, InvalidCredentials and Disabled show a blocking dialog. NoSavedSession goes
     * straight to login.
     */
    private fun handleSessionValidationResult(
        result: SessionGuardian.ValidationResult
    ) {
        when (result) {
            is SessionGuardian.ValidationResult.Valid -> {
                Log.d(
                    SESSION_TAG,
                    "Sesión validada correctamente."
                )
                binding.tvExpiration.text = "Cuenta activa"
            }

            SessionGuardian.ValidationResult.NoInternet -> {
                Log.w(
                    SESSION_TAG,
                    "Validación aplazada: sin Internet."
                )
            }

            is SessionGuardian.ValidationResult.ServerError -> {
                Log.w(
                    SESSION_TAG,
                    "Validación aplazada: ${result.message}"
                )
            }

            SessionGuardian.ValidationResult.Expired -> {
                showSessionTerminationDialog(
                    title = "Suscripción finalizada",
                    message = "Tu suscripción ha finalizado. Comunícate con tu distribuidor para renovar el servicio."
                )
            }

            SessionGuardian.ValidationResult.InvalidCredentials -> {
                showSessionTerminationDialog(
                    title = "Cuenta modificada",
                    message = "El usuario o la contraseña fueron modificados, o la cuenta ya no es válida. Inicia sesión nuevamente."
                )
            }

            is SessionGuardian.ValidationResult.Disabled -> {
                showSessionTerminationDialog(
                    title = "Cuenta desactivada",
                    message = "La cuenta fue desactivada (${result.status}). Comunícate con tu distribuidor."
                )
            }

            SessionGuardian.ValidationResult.NoSavedSession -> {
                clearSessionAndOpenLogin()
            }
        }
    }

    /**
     * Removes any pending run first, so repeated onResume calls keep a single ten-minute chain.
     */
    private fun startSessionValidationTimer() {
        sessionHandler.removeCallbacks(sessionValidationRunnable)
        sessionHandler.postDelayed(sessionValidationRunnable, SESSION_VALIDATION_INTERVAL_MS)
    }

    private fun stopSessionValidationTimer() {
        sessionHandler.removeCallbacks(sessionValidationRunnable)
    }

    /**
     * Sets the termination flag and stops the timer before showing the dialog, so no later
     * validation can open a second one. The dialog cannot be cancelled, and only ACEPTAR
     * continues, to login.
     */
    private fun showSessionTerminationDialog(title: String, message: String) {
        if (sessionTerminationStarted || isFinishing || isDestroyed) return

        sessionTerminationStarted = true
        stopSessionValidationTimer()

        AlertDialog.Builder(this)
            .setTitle(title)
            .setMessage(message)
            .setCancelable(false)
            .setPositiveButton("ACEPTAR") { _, _ ->
                clearSessionAndOpenLogin()
            }
            .show()
    }

    /**
     * Clears the stored session and replaces the whole back stack with the login screen. Closing
     * this activity while it is already finishing is skipped.
     */
    private fun clearSessionAndOpenLogin() {
        if (isFinishing || isDestroyed) return

        sessionTerminationStarted = true
        stopSessionValidationTimer()

        sessionManager.clearSession()

        val intent = Intent(this, LoginActivity::class.java).apply {
            // CLEAR_TASK with NEW_TASK removes every activity of the task, so Back cannot return
            // to the home screen.
            flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
        }
        startActivity(intent)
        finish()
    }

    /**
     * Formats 24-hour HH:mm in a fixed named time zone, not the device zone. The locale only
     * affects the digit style.
     */
    private fun updateClock() {
        val mexicoTimeZone = TimeZone.getTimeZone("America/Monterrey")

        val formatter = SimpleDateFormat("HH:mm", Locale.getDefault())
        formatter.timeZone = mexicoTimeZone

        binding.tvClock.text = formatter.format(Date())
    }

    /**
     * Removes any pending tick first, so calling this twice does not run two clock chains.
     */
    private fun startClock() {
        clockHandler.removeCallbacks(clockRunnable)
        clockHandler.post(clockRunnable)
    }

    /**
     * The timer is stopped while paused. onResume restarts it with a full ten-minute delay after a
     * throttled check.
     */
    override fun onPause() {
        stopSessionValidationTimer()
        super.onPause()
    }

    /**
     * Removes both handler chains so neither runnable runs after destruction.
     */
    override fun onDestroy() {
        clockHandler.removeCallbacks(clockRunnable)
        stopSessionValidationTimer()
        super.onDestroy()
    }

    /**
     * The long toast shows before clearSessionAndOpenLogin finishes this activity.
     */
    private fun showSessionError() {
        Toast.makeText(
            this,
            "Sesión inválida. Inicia sesión nuevamente.",
            Toast.LENGTH_LONG
        ).show()

        clearSessionAndOpenLogin()
    }

    /**
     * Uses the first non-blank of poster, cover and backdrop, after turning escaped "\/" sequences
     * into "/".
     */
    private fun loadSpecialPoster(poster: ImageView, item: Movie) {
        val imagePath = item.posterUrl
            ?.replace("\\/", "/")
            ?.trim()
            ?.takeUnless { it.isBlank() }
            ?: item.cover?.replace("\\/", "/")
                ?.trim()
                ?.takeUnless { it.isBlank() }
            ?: item.backdropUrl?.replace("\\/", "/")
                ?.trim()
                ?.takeUnless { it.isBlank() }

        // With no usable path the logo drawable itself is loaded. The same drawable is the
        // placeholder and error image.
        Glide.with(poster.context)
            .load(imagePath ?: R.drawable.logo_ixrivik)
            .placeholder(R.drawable.logo_ixrivik)
            .error(R.drawable.logo_ixrivik)
            .fitCenter()
            .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
            .into(poster)
    }

    /**
     * Cancels any running animation first, so fast focus changes do not stack. The focused card
     * grows to 107 %, rises 10 dp and gets a 2 dp white stroke.
     */
    private fun animateSpecialPosterFocus(card: MaterialCardView, hasFocus: Boolean) {
        val scale = if (hasFocus) 1.07f else 1.0f

        // Without this cancel, an unfinished grow animation could leave a card enlarged after it
        // loses focus.
        card.animate().cancel()
        card.animate()
            .scaleX(scale)
            .scaleY(scale)
            .translationZ(if (hasFocus) specialDp(10).toFloat() else 0f)
            .setDuration(140)
            .start()

        card.strokeWidth = if (hasFocus) specialDp(2) else specialDp(1)
        card.setStrokeColor(
            if (hasFocus) Color.WHITE else Color.parseColor("#22FFFFFF")
        )
    }

    /**
     * Same truncating dp conversion as dpToPx, using the activity's density.
     */
    private fun specialDp(value: Int): Int {
        return (value * resources.displayMetrics.density).toInt()
    }

    private fun updateCatalogButtonSelection() {}

    /**
     * Horizontal poster cards built in code. Focus animates the card, click and D-pad center or
     * Enter open the item, and a long press asks to remove it.
     */
    private inner class SpecialPosterAdapter(
        private val onItemFocused: (Movie) -> Unit,
        private val onItemClicked: (Movie) -> Unit,
        private val onRemoveClick: (Movie) -> Unit
    ) : RecyclerView.Adapter<SpecialPosterAdapter.PosterViewHolder>() {

        private var items: List<Movie> = emptyList()

        /**
         * notifyDataSetChanged rebinds every card. This fits since the list is replaced as a
         * whole.
         */
        fun submitItems(newItems: List<Movie>) {
            items = newItems
            notifyDataSetChanged()
        }

        /**
         * Each card is 88 x 132 dp with a 9 dp end margin and holds one full-size poster image.
         * The card itself takes focus and clicks.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PosterViewHolder {
            val card = MaterialCardView(parent.context).apply {
                layoutParams = RecyclerView.LayoutParams(
                    specialDp(88),
                    specialDp(132)
                ).apply {
                    marginEnd = specialDp(9)
                }

                radius = specialDp(10).toFloat()
                cardElevation = specialDp(3).toFloat()
                strokeWidth = specialDp(1)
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
            return PosterViewHolder(card, poster)
        }

        override fun onBindViewHolder(holder: PosterViewHolder, position: Int) {
            holder.bind(items[position])
        }

        override fun getItemCount(): Int = items.size

        /**
         * Clears the Glide request and resets the animation state, so a reused card neither shows
         * the old poster nor stays enlarged.
         */
        override fun onViewRecycled(holder: PosterViewHolder) {
            Glide.with(holder.itemView.context).clear(holder.poster)

            holder.card.animate().cancel()

            holder.card.scaleX = 1f
            holder.card.scaleY = 1f
            holder.card.translationZ = 0f

            super.onViewRecycled(holder)
        }

        inner class PosterViewHolder(
            val card: MaterialCardView,
            val poster: ImageView
        ) : RecyclerView.ViewHolder(card) {

            /**
             * Listeners are set again on every bind, so they refer to the item now in this holder.
             */
            fun bind(item: Movie) {
                loadSpecialPoster(poster, item)

                card.setOnFocusChangeListener { _, hasFocus ->
                    animateSpecialPosterFocus(card, hasFocus)

                    if (hasFocus) {
                        onItemFocused(item)
                    }
                }

                card.setOnClickListener {
                    onItemClicked(item)
                }

                // Returning true consumes the long press, so no click follows it.
                card.setOnLongClickListener {
                    onRemoveClick(item)
                    true
                }

                // Handles center and Enter on key down only and consumes them. Other keys return
                // false and keep their default focus movement.
                card.setOnKeyListener { _, keyCode, event ->
                    if (
                        event.action == KeyEvent.ACTION_DOWN &&
                        (
                            keyCode == KeyEvent.KEYCODE_DPAD_CENTER ||
                            keyCode == KeyEvent.KEYCODE_ENTER
                            )
                    ) {
                        onItemClicked(item)
                        true
                    } else {
                        false
                    }
                }
            }
        }
    }

    /**
     * An outer list with exactly three horizontal rows, each a RecyclerView with its own poster
     * adapter. Items are dealt across the rows by index.
     */
    private inner class SpecialThreeRowsAdapter(
        private val onItemFocused: (Movie) -> Unit,
        private val onItemClicked: (Movie) -> Unit,
        private val onRemoveClick: (Movie) -> Unit
    ) : RecyclerView.Adapter<SpecialThreeRowsAdapter.RowViewHolder>() {

        /**
         * Always three rows, even when empty, so getItemCount returns 3.
         */
        private var rows: List<List<Movie>> = listOf(
            emptyList(),
            emptyList(),
            emptyList()
        )

        /**
         * Example: seven items 0 to 6 give rows [0, 3, 6], [1, 4] and [2, 5].
         */
        fun submitItems(items: List<Movie>) {
            val rowOne = mutableListOf<Movie>()
            val rowTwo = mutableListOf<Movie>()
            val rowThree = mutableListOf<Movie>()

            // Items are dealt round-robin across the three rows.
            items.forEachIndexed { index, movie ->
                when (index % 3) {
                    0 -> rowOne.add(movie)
                    1 -> rowTwo.add(movie)
                    else -> rowThree.add(movie)
                }
            }

            rows = listOf(rowOne, rowTwo, rowThree)
            notifyDataSetChanged()
        }

        /**
         * Each row is 142 dp tall with a 5 dp bottom margin. Child clipping is off, so enlarged
         * cards can spill over the padding.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RowViewHolder {
            val recycler = RecyclerView(parent.context).apply {
                layoutParams = RecyclerView.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    specialDp(142)
                ).apply {
                    bottomMargin = specialDp(5)
                }

                layoutManager = LinearLayoutManager(
                    parent.context,
                    RecyclerView.HORIZONTAL,
                    false
                )

                clipChildren = false
                clipToPadding = false
                overScrollMode = View.OVER_SCROLL_NEVER
                // The row itself never takes focus. FOCUS_AFTER_DESCENDANTS gives it to a card
                // first.
                isFocusable = false
                descendantFocusability =
                    ViewGroup.FOCUS_AFTER_DESCENDANTS

                setPadding(
                    specialDp(4),
                    specialDp(2),
                    specialDp(12),
                    specialDp(2)
                )

                itemAnimator = null
            }

            return RowViewHolder(recycler)
        }

        override fun onBindViewHolder(holder: RowViewHolder, position: Int) {
            holder.bind(rows[position])
        }

        /**
         * Works only if row 0's holder is already laid out. Otherwise the lookup returns null and
         * nothing happens, which is why callers post this with a delay.
         */
        fun requestFirstItemFocus(parentRecycler: RecyclerView) {
            val firstRowHolder =
                parentRecycler.findViewHolderForAdapterPosition(0) as? RowViewHolder

            firstRowHolder?.requestFirstFocus()
        }

        override fun getItemCount(): Int = rows.size

        inner class RowViewHolder(
            private val recycler: RecyclerView
        ) : RecyclerView.ViewHolder(recycler) {

            /**
             * Each row holder owns one poster adapter, attached once in init. bind only replaces
             * its items.
             */
            private val posterAdapter = SpecialPosterAdapter(
                onItemFocused = onItemFocused,
                onItemClicked = onItemClicked,
                onRemoveClick = onRemoveClick
            )

            init {
                recycler.adapter = posterAdapter
            }

            /**
             * Scrolls back to the start, so a reused row does not keep the previous content's
             * scroll offset.
             */
            fun bind(items: List<Movie>) {
                posterAdapter.submitItems(items)
                recycler.scrollToPosition(0)
            }

            /**
             * Posted, so the first card's holder exists after the new items are laid out. It is
             * skipped when the row is empty.
             */
            fun requestFirstFocus() {
                recycler.post {
                    val firstHolder =
                        recycler.findViewHolderForAdapterPosition(0)

                    firstHolder?.itemView?.requestFocus()
                }
            }
        }
    }

}
