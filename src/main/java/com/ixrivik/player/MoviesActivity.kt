/*
 * Shows a TV-style movie browser: a vertical category list on one side and a horizontally
 * scrolling carousel where each item is a column of up to three posters. onCreate reads the login
 * from the intent and builds both RecyclerViews. It then starts a coroutine that loads movies off
 * the main thread, waits for an initial sync when nothing was loaded, drops one excluded id and
 * derives the category list. Focusing a category or poster only rewrites the header title and
 * description. Clicking or pressing center/enter on a category refills the carousel, and on a
 * poster opens MovieDetailsDialog, whose play and favorite callbacks come back to this activity;
 * allMovies is the list that counting, filtering and sorting all read.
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
import com.ixrivik.player.database.repository.CatalogRepository
import com.ixrivik.player.database.sync.CatalogSyncManager
import com.ixrivik.player.favorites.FavoritesManager
import com.ixrivik.player.models.Category
import com.ixrivik.player.models.Movie
import com.ixrivik.player.network.RetrofitClient
import com.ixrivik.player.server.ServerManager
import com.ixrivik.player.ui.dialogs.MovieDetailsDialog
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Implements MovieDetailsDialog.Listener so the dialog opened by showMovieDetails can hand play
 * and favorite actions back here.
 */
class MoviesActivity : AppCompatActivity(), MovieDetailsDialog.Listener {

    /**
     * Server base, repository and sync manager are all assigned in onCreate; reading any lateinit
     * field before that throws.
     */
    internal lateinit var serverUrl: String
    internal lateinit var catalogRepository: CatalogRepository
    internal lateinit var catalogSyncManager: CatalogSyncManager
    private lateinit var favoritesManager: FavoritesManager
    /**
     * Empty until readSessionData runs; onCreate finishes the activity if either credential is
     * still blank, so later code sees both as non-blank and trimmed.
     */
    internal var username: String = ""
    internal var password: String = ""

    private lateinit var tvClock: TextView
    private lateinit var tvUsername: TextView
    private lateinit var tvExpiration: TextView
    private lateinit var tvSelectedTitle: TextView
    private lateinit var tvSelectedDescription: TextView
    private lateinit var rvMovieCategories: RecyclerView
    private lateinit var rvMovieRows: RecyclerView

    private var movieCategories: List<Category> = emptyList()
    private var allMovies: List<Movie> = emptyList()
    private var selectedCategoryId: String = ALL_CATEGORY_ID

    /**
     * Ticks run on the main looper, so updateClock can set tvClock directly.
     */
    private val clockHandler = Handler(Looper.getMainLooper())
    /**
     * Updates the clock and reschedules itself every 30 seconds, so the minute shown can lag real
     * time by up to 30 seconds; the chain stops only when onDestroy removes it.
     */
    private val clockRunnable = object : Runnable {
        override fun run() {
            updateClock()
            clockHandler.postDelayed(this, 30_000L)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_movies)

        serverUrl = ServerManager.getServer(applicationContext)
        catalogRepository = CatalogRepository.getInstance(applicationContext)
        catalogSyncManager = CatalogSyncManager.getInstance(applicationContext)
        favoritesManager = FavoritesManager(applicationContext)
        // Credentials must be read before the blank check, and the check comes before bindViews so
        // a rejected session finishes without touching any view.
        readSessionData()

        if (username.isBlank() || password.isBlank()) {
            Toast.makeText(this, "Sesión no disponible", Toast.LENGTH_SHORT).show()
            finish()
            return
        }

        bindViews()
        configureUserInfo()
        configureInitialMovieInfo()
        configureCategoriesRecycler()
        configureMovieRowsRecycler()
        configureSystemUi()
        startClock()
        // Runs last because its coroutine submits to categoryAdapter and movieRowsAdapter, which
        // exist only after the two configure calls above.
        loadMovieCatalog()
    }

    override fun onResume() {
        super.onResume()
        // Immersive flags are reapplied on every resume, for example when coming back from
        // PlayerActivity, not only once in onCreate.
        configureSystemUi()
    }

    override fun onDestroy() {
        // Removing the pending tick ends the self-posting clock chain, which would otherwise keep
        // posting to a destroyed activity.
        clockHandler.removeCallbacks(clockRunnable)
        super.onDestroy()
    }

    private fun readSessionData() {
        // Missing extras become empty strings and surrounding whitespace is dropped, so a value of
        // only spaces counts as blank.
        username = intent.getStringExtra("USERNAME")?.trim().orEmpty()
        password = intent.getStringExtra("PASSWORD")?.trim().orEmpty()
    }

    private fun bindViews() {
        tvClock = findViewById(R.id.tvMoviesClock)
        tvUsername = findViewById(R.id.tvMoviesUsername)
        tvExpiration = findViewById(R.id.tvMoviesExpiration)
        tvSelectedTitle = findViewById(R.id.tvSelectedMovieTitle)
        tvSelectedDescription = findViewById(R.id.tvSelectedMovieDescription)
        rvMovieCategories = findViewById(R.id.rvMovieCategories)
        rvMovieRows = findViewById(R.id.rvMovieRows)
    }

    private fun configureUserInfo() {
        tvUsername.text = username.ifBlank { "Usuario" }
        tvExpiration.text = "Cuenta activa"
    }

    private fun configureInitialMovieInfo() {
        tvSelectedTitle.text = "PELÍCULAS"
        tvSelectedDescription.text = "Selecciona una categoría"
    }

    private fun configureCategoriesRecycler() {
        // Focus only previews the category in the header; a click or center/enter commits it
        // through onCategorySelected.
        categoryAdapter = MovieCategoryAdapter(
            onCategoryFocused = { category ->
                onCategoryFocused(category)
            },
            onCategoryClicked = { category ->
                onCategorySelected(category)
            }
        )

        rvMovieCategories.layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        rvMovieCategories.adapter = categoryAdapter
        rvMovieCategories.setHasFixedSize(false)
    }

    private fun configureMovieRowsRecycler() {
        movieRowsAdapter = MovieRowsAdapter(
            onMovieFocused = { movie ->
                showMovieInfo(movie)
            },
            onMovieClicked = { movie ->
                showMovieDetails(movie)
            }
        )

        // Horizontal, and each adapter position is a column of up to three posters, so D-pad
        // left/right moves between columns.
        rvMovieRows.layoutManager = LinearLayoutManager(this, RecyclerView.HORIZONTAL, false)
        rvMovieRows.adapter = movieRowsAdapter
        rvMovieRows.setHasFixedSize(false)
        // No item animator, so the full-list refresh in submitItems swaps columns without change
        // animations.
        rvMovieRows.itemAnimator = null
        // The RecyclerView itself takes no focus, leaving it to the poster cards inside the
        // columns.
        rvMovieRows.isFocusable = false
        rvMovieRows.clipChildren = true
        rvMovieRows.clipToPadding = true
        // Clipping is also forced on every ancestor so focused posters, scaled to 1.07 and raised
        // by translationZ, are cut at the container edges instead of drawing over the rest of the
        // screen.
        enforceCarouselClipping(rvMovieRows)
    }

    /**
     * Walks up the parent chain setting clipChildren and clipToPadding on each ViewGroup; the loop
     * ends at the first parent that is not a ViewGroup. It must run after setContentView so the
     * parents exist.
     */
    private fun enforceCarouselClipping(recyclerView: RecyclerView) {
        recyclerView.clipChildren = true
        recyclerView.clipToPadding = true

        var parent = recyclerView.parent
        while (parent is ViewGroup) {
            parent.clipChildren = true
            parent.clipToPadding = true
            parent = parent.parent
        }
    }

    private fun loadMovieCatalog() {
        // lifecycleScope cancels this work when the activity is destroyed; each load runs on
        // Dispatchers.IO and results come back to the main thread, where the views are updated.
        lifecycleScope.launch {
            try {
                tvSelectedTitle.text = "PELÍCULAS"
                tvSelectedDescription.text = "Cargando catálogo..."

                // A var because it may be replaced by the post-sync load and then by the filtered
                // list.
                var cachedMovies = withContext(Dispatchers.IO) {
                    AllMoviesLoader(this@MoviesActivity).load()
                }
                // Only when nothing was loaded does the code wait for SyncResultLoader and then
                // load again with CachedMoviesLoader; the sync status is only logged, so the
                // reload happens whatever it returns.
                if (cachedMovies.isEmpty()) {
                    tvSelectedDescription.text = "Preparando catálogo de películas..."
                    Log.d(TAG, "Room vacío. Esperando sincronización inicial...")
                    val syncStatus = withContext(Dispatchers.IO) {
                        SyncResultLoader(this@MoviesActivity).load()
                    }
                    Log.d(TAG, "Sincronización inicial terminada: $syncStatus")
                    cachedMovies = withContext(Dispatchers.IO) {
                        CachedMoviesLoader(this@MoviesActivity).load()
                    }
                }
                // The unfiltered list is kept only so the log can report how many movies the
                // filter removed, for example 500 loaded with one matching id gives visibles=499
                // and excluidas=1.
                val unfilteredMovies = cachedMovies
                cachedMovies = unfilteredMovies.filterNot { movie ->
                    movie.streamId == EXCLUDED_AMAZON_MOVIE_ID
                }
                allMovies = cachedMovies
                Log.d(
                    TAG,
                    "Filtro Amazon aplicado | original=${unfilteredMovies.size} | visibles=${allMovies.size} | excluidas=${unfilteredMovies.size - allMovies.size}"
                )
                Log.d(TAG, "Películas Room=${allMovies.size}")

                // An empty result, whether nothing was loaded or only the excluded movie was,
                // stops here before any category is built, so both adapters stay empty.
                if (allMovies.isEmpty()) {
                    tvSelectedTitle.text = "PELÍCULAS"
                    tvSelectedDescription.text = "El catálogo todavía no está disponible"
                    Toast.makeText(this@MoviesActivity, "No se encontraron películas. Intenta nuevamente en unos segundos.", Toast.LENGTH_SHORT).show()
                    return@launch
                }

                val serverCategories = withContext(Dispatchers.IO) {
                    ServerCategoriesLoader(this@MoviesActivity).load()
                }

                // Sin categorías del servidor se arman a partir de las películas
                val sourceCategories = if (serverCategories.isNotEmpty()) {
                    serverCategories
                } else {
                    buildLocalMovieCategories(allMovies)
                }

                val visibleCategories = filterCategoriesWithMovies(sourceCategories, allMovies)
                movieCategories = buildList {
                    add(Category(categoryId = ALL_CATEGORY_ID, categoryName = "TODOS"))
                    addAll(visibleCategories)
                }

                categoryAdapter.submitList(movieCategories)
                tvSelectedTitle.text = "PELÍCULAS"
                tvSelectedDescription.text = "${allMovies.size} películas disponibles"
                // false keeps focus off the carousel on first load so the post below can place it
                // on the first category.
                showMoviesForCategory(ALL_CATEGORY_ID, false)

                // Posted so it runs after the RecyclerView lays out; before layout
                // findViewHolderForAdapterPosition returns null and no focus is requested.
                rvMovieCategories.post {
                    rvMovieCategories.findViewHolderForAdapterPosition(0)?.itemView?.requestFocus()
                }
            } catch (e: Exception) {
                // Any exception from the loads or the UI steps ends in the same error text and
                // toast; a list already assigned to allMovies stays in place.
                Log.e(TAG, "Error cargando catálogo de películas", e)
                tvSelectedTitle.text = "PELÍCULAS"
                tvSelectedDescription.text = "No se pudo cargar el catálogo"
                Toast.makeText(this@MoviesActivity, "No se pudieron cargar las películas", Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Returns the server's VOD categories, or an empty list on a non-2xx response, a null body or
     * any exception, so a failure looks the same as a server with no categories.
     */
    internal suspend fun loadServerMovieCategories(): List<Category> {
        return try {
            val response = RetrofitClient
                .getApiService(serverUrl)
                .getVodCategories(username, password)

            if (response.isSuccessful) {
                response.body().orEmpty()
            } else {
                Log.w(TAG, "getVodCategories HTTP ${response.code()}")
                emptyList()
            }
        } catch (e: Exception) {
            Log.w(TAG, "No se pudieron obtener categorías VOD", e)
            emptyList()
        }
    }

    /**
     * Builds categories from the movies themselves: null or blank ids become UNCATEGORIZED_ID,
     * duplicates are removed keeping first-seen order, and names are synthesized; ids "5", "5",
     * null, "" give CATEGORÍA 5 then SIN CATEGORÍA.
     */
    private fun buildLocalMovieCategories(movies: List<Movie>): List<Category> {
        return movies
            .map { it.categoryId?.takeIf { id -> id.isNotBlank() } ?: UNCATEGORIZED_ID }
            .distinct()
            .map { id ->
                Category(
                    categoryId = id,
                    categoryName = if (id == UNCATEGORIZED_ID) "SIN CATEGORÍA" else "CATEGORÍA $id"
                )
            }
    }

    /**
     * Keeps only categories whose id equals a non-blank categoryId of some movie, in the input
     * order; movies with null or blank ids contribute no id to the set.
     */
    private fun filterCategoriesWithMovies(
        categories: List<Category>,
        movies: List<Movie>
    ): List<Category> {
        // With no movies no category can match, so the id set is not built.
        if (movies.isEmpty()) return emptyList()

        val usedCategoryIds = movies
            .mapNotNull { movie ->
                movie.categoryId?.takeIf { it.isNotBlank() }
            }
            .toSet()

        return categories.filter { category ->
            category.categoryId in usedCategoryIds
        }
    }

    private lateinit var categoryAdapter: MovieCategoryAdapter
    private lateinit var movieRowsAdapter: MovieRowsAdapter

    private fun onCategoryFocused(category: Category) {
        val count = countMoviesForCategory(category.categoryId)
        tvSelectedTitle.text = category.categoryName
        tvSelectedDescription.text = if (category.categoryId == ALL_CATEGORY_ID) {
            "$count películas disponibles"
        } else {
            "$count películas en esta categoría"
        }
    }

    /**
     * setSelectedCategory rebinds every row so the highlight moves to the clicked category, then
     * the carousel is refilled and focus is moved into it.
     */
    private fun onCategorySelected(category: Category) {
        selectedCategoryId = category.categoryId
        categoryAdapter.setSelectedCategory(selectedCategoryId)

        val count = countMoviesForCategory(selectedCategoryId)
        tvSelectedTitle.text = category.categoryName
        tvSelectedDescription.text = "$count películas"

        Log.d(
            TAG,
            "Categoría seleccionada: ${category.categoryName} | id=${category.categoryId} | películas=$count"
        )

        showMoviesForCategory(selectedCategoryId, true)
    }

    private fun showMoviesForCategory(categoryId: String, moveFocusToMovies: Boolean) {
        val movies = getMoviesForCategory(categoryId)
        movieRowsAdapter.submitItems(movies)

        // The logged column count is a ceiling division: 7 movies give (7+2)/3 = 3 columns,
        // matching chunked(3) in submitItems.
        Log.d(
            TAG,
            "Carrusel 3 filas sincronizadas | categoría=$categoryId | total=${movies.size} | columnas=${(movies.size + 2) / 3}"
        )

        if (moveFocusToMovies && movies.isNotEmpty()) {
            // Delayed 120 ms so the refreshed carousel can lay out before requestFirstMovieFocus
            // looks for its first column; with no movies, focus stays on the category.
            rvMovieRows.postDelayed({
                movieRowsAdapter.requestFirstMovieFocus(rvMovieRows)
            }, 120L)
        }
    }

    private fun splitIntoThreeRows(movies: List<Movie>): List<List<Movie>> {
        val rowOne = mutableListOf<Movie>()
        val rowTwo = mutableListOf<Movie>()
        val rowThree = mutableListOf<Movie>()

        movies.forEachIndexed { index, movie ->
            when (index % 3) {
                0 -> rowOne.add(movie)
                1 -> rowTwo.add(movie)
                else -> rowThree.add(movie)
            }
        }

        return listOf(rowOne, rowTwo, rowThree)
    }

    private fun showMovieInfo(movie: Movie) {
        tvSelectedTitle.text = movie.displayTitle
        // A null, empty or whitespace-only plot all show the same fallback text.
        tvSelectedDescription.text = movie.plot?.trim()?.ifBlank { "Sin descripción disponible" }
            ?: "Sin descripción disponible"
    }

    private fun showMovieDetails(movie: Movie) {
        // The tag check keeps repeated presses from stacking a second dialog while one is still
        // attached.
        if (supportFragmentManager.findFragmentByTag("MovieDetailsDialog") != null) return

        MovieDetailsDialog
            .newInstance(movie)
            .show(supportFragmentManager, "MovieDetailsDialog")
    }

    /**
     * Called by MovieDetailsDialog through its Listener.
     */
    override fun onPlayMovie(movie: Movie) {
        openMovie(movie)
    }

    override fun onToggleFavorite(movie: Movie) {
        // toggleFavorite returns true when the movie was added and false when removed, and the
        // toast wording follows that.
        val added = favoritesManager.toggleFavorite(movie)
        Toast.makeText(
            this,
            if (added) "${movie.displayTitle} agregado a Favoritos" else "${movie.displayTitle} eliminado de Favoritos",
            Toast.LENGTH_SHORT
        ).show()
    }

    private fun openMovie(movie: Movie) {
        // Ids of zero or below cannot form a stream path, so the player is not started for them.
        if (movie.streamId <= 0) {
            Toast.makeText(this, "Película no disponible", Toast.LENGTH_SHORT).show()
            return
        }

        // Trailing slashes are removed so the path below has a single separator.
        val baseUrl = serverUrl.trim().trimEnd('/')
        // Example: " .mkv " becomes mkv, while null, blank or just "." becomes mp4.
        val extension = movie.containerExtension
            ?.trim()
            ?.removePrefix(".")
            ?.ifBlank { "mp4" }
            ?: "mp4"

        // Result has the form base/movie/username/password/streamId.extension, so id 123 with mkv
        // ends in /123.mkv.
        val streamUrl = "$baseUrl/movie/$username/$password/${movie.streamId}.$extension"

        Log.d(TAG, "Abriendo película | id=${movie.streamId} | name=${movie.displayTitle}")

        // PlayerActivity receives the stream URL, the display title, a key built by
        // ContinueItem.createMovieKey from the stream id, and the image URLs.
        val intent = Intent(this, PlayerActivity::class.java).apply {
            putExtra("STREAM_URL", streamUrl)
            putExtra("CHANNEL_NAME", movie.displayTitle)
            putExtra("CONTENT_TYPE", "MOVIE")
            putExtra("CONTENT_KEY", ContinueItem.createMovieKey(movie.streamId))
            putExtra("CONTENT_TITLE", movie.displayTitle)
            putExtra("MOVIE_ID", movie.streamId)
            putExtra("POSTER_URL", movie.posterUrl)
            putExtra("BACKDROP_URL", movie.backdropUrl)
        }

        startActivity(intent)
    }

    private fun countMoviesForCategory(categoryId: String): Int {
        return if (categoryId == ALL_CATEGORY_ID) {
            allMovies.size
        } else {
            allMovies.count { movie -> movie.categoryId == categoryId }
        }
    }

    private fun getMoviesForCategory(categoryId: String): List<Movie> {
        // A movie counts as complete when its trimmed title is non-blank and not the literal Sin
        // título in any case, and at least one of its three image fields is non-blank after
        // cleanImageUrl.
        fun Movie.hasTitleAndImage(): Boolean {
            val hasTitle = displayTitle.trim().isNotBlank() &&
                !displayTitle.equals("Sin título", ignoreCase = true)

            val hasImage = !cleanImageUrl(posterUrl).isNullOrBlank() ||
                !cleanImageUrl(cover).isNullOrBlank() ||
                !cleanImageUrl(backdropUrl).isNullOrBlank()

            return hasTitle && hasImage
        }

        // Descending boolean keys put true first: complete movies, then any with an image, then
        // any with a title, with ties ordered by lowercase title. A titled movie with a poster
        // precedes one titled Sin título with a poster, which precedes a titled movie with no
        // images.
        return if (categoryId == ALL_CATEGORY_ID) {
            allMovies
                .sortedWith(
                    compareByDescending<Movie> { movie ->
                        movie.hasTitleAndImage()
                    }.thenByDescending { movie ->
                        !cleanImageUrl(movie.posterUrl).isNullOrBlank() ||
                            !cleanImageUrl(movie.cover).isNullOrBlank() ||
                            !cleanImageUrl(movie.backdropUrl).isNullOrBlank()
                    }.thenByDescending { movie ->
                        movie.displayTitle.trim().isNotBlank()
                    }.thenBy { movie ->
                        movie.displayTitle.lowercase()
                    }
                )
        } else {
            allMovies.filter { movie -> movie.categoryId == categoryId }
        }
    }

    private fun startClock() {
        // Removing first means a second call restarts the chain instead of running two side by
        // side; run() updates the clock at once and schedules the next tick.
        clockHandler.removeCallbacks(clockRunnable)
        clockRunnable.run()
    }

    private fun updateClock() {
        // HH:mm is a 24-hour pattern, and the formatter is created anew on each 30-second tick.
        val formatter = SimpleDateFormat("HH:mm", Locale.getDefault())
        tvClock.text = formatter.format(Date())
    }

    private fun configureSystemUi() {
        // Deprecated flags for a full-screen layout with hidden status and navigation bars; sticky
        // immersive lets the bars reappear briefly after a swipe and hide again.
        @Suppress("DEPRECATION")
        window.decorView.systemUiVisibility =
            View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
            View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
            View.SYSTEM_UI_FLAG_FULLSCREEN or
            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // Back is handled on key down at dispatch, before any focused view sees it, so it finishes
        // the activity rather than moving focus back from the carousel.
        if (event.action == KeyEvent.ACTION_DOWN && event.keyCode == KeyEvent.KEYCODE_BACK) {
            finish()
            return true
        }

        return super.dispatchKeyEvent(event)
    }

    /**
     * Category list whose rows are plain TextViews built in code; selectedId only drives the
     * highlight, and each change rebinds all rows.
     */
    private inner class MovieCategoryAdapter(
        private val onCategoryFocused: (Category) -> Unit,
        private val onCategoryClicked: (Category) -> Unit
    ) : RecyclerView.Adapter<MovieCategoryAdapter.CategoryViewHolder>() {

        private var items: List<Category> = emptyList()
        private var selectedId: String = ALL_CATEGORY_ID

        fun submitList(newItems: List<Category>) {
            items = newItems
            notifyDataSetChanged()
        }

        fun setSelectedCategory(categoryId: String) {
            selectedId = categoryId
            notifyDataSetChanged()
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CategoryViewHolder {
            // Rows are 58 dp tall with a 6 dp gap, focusable for the D-pad but not in touch mode,
            // so touch leaves no focus highlight behind.
            val textView = TextView(parent.context).apply {
                layoutParams = RecyclerView.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    dp(58)
                ).apply {
                    bottomMargin = dp(6)
                }
                gravity = Gravity.CENTER_VERTICAL
                setPadding(dp(16), 0, dp(12), 0)
                setTextColor(Color.WHITE)
                textSize = 15f
                isFocusable = true
                isFocusableInTouchMode = false
                isClickable = true
            }
            return CategoryViewHolder(textView)
        }

        override fun onBindViewHolder(holder: CategoryViewHolder, position: Int) {
            holder.bind(items[position])
        }

        override fun getItemCount(): Int = items.size

        inner class CategoryViewHolder(
            private val textView: TextView
        ) : RecyclerView.ViewHolder(textView) {

            /**
             * Reads the current focus state so a row that is focused while being rebound keeps the
             * focused look, and listeners are replaced on each bind so a recycled row reports its
             * new category.
             */
            fun bind(category: Category) {
                textView.text = category.categoryName
                updateBackground(
                    focused = textView.hasFocus(),
                    selected = category.categoryId == selectedId
                )

                textView.setOnFocusChangeListener { _, hasFocus ->
                    updateBackground(
                        focused = hasFocus,
                        selected = category.categoryId == selectedId
                    )

                    if (hasFocus) {
                        onCategoryFocused(category)
                    }
                }

                textView.setOnClickListener {
                    onCategoryClicked(category)
                }

                // Center and enter are consumed on key down and trigger the same action as a
                // click.
                textView.setOnKeyListener { _, keyCode, event ->
                    if (event.action == KeyEvent.ACTION_DOWN &&
                        (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER)
                    ) {
                        onCategoryClicked(category)
                        true
                    } else {
                        false
                    }
                }
            }

            /**
             * Focus wins over selection, so a focused selected row shows the focused style; a row
             * that is neither gets a transparent fill.
             */
            private fun updateBackground(focused: Boolean, selected: Boolean) {
                textView.background = GradientDrawable().apply {
                    cornerRadius = dp(12).toFloat()
                    when {
                        focused -> {
                            setColor(Color.parseColor("#7C2DF2"))
                            setStroke(dp(2), Color.parseColor("#66B7FF"))
                        }
                        selected -> {
                            setColor(Color.parseColor("#5524106F"))
                            setStroke(dp(1), Color.parseColor("#704D8CFF"))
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
     * Carousel adapter: the movie list is cut into chunks of three and each chunk fills one
     * vertical column of three fixed poster cells.
     */
    private inner class MovieRowsAdapter(
        private val onMovieFocused: (Movie) -> Unit,
        private val onMovieClicked: (Movie) -> Unit
    ) : RecyclerView.Adapter<MovieRowsAdapter.ColumnViewHolder>() {

        /**
         * Pairs each card with its ImageView so bind and recycle can reach both without view
         * lookups.
         */
        private inner class PosterCell(
            val card: MaterialCardView,
            val poster: ImageView
        )

        private var columns: List<List<Movie>> = emptyList()

        fun submitItems(items: List<Movie>) {
            /**
             * Example: 7 movies give columns of 3, 3 and 1, and the last column's two extra cells
             * are hidden in bind.
             */
            columns = items.chunked(3)
            notifyDataSetChanged()
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ColumnViewHolder {
            // Screens with smallestScreenWidthDp below 540 get the smaller column and poster
            // sizes; all values are in dp and go through dp().
            val isCompactTv = resources.configuration.smallestScreenWidthDp < 540
            val columnWidth = if (isCompactTv) 73 else 97
            val posterWidth = if (isCompactTv) 64 else 88
            val posterHeight = if (isCompactTv) 96 else 132
            val posterBottomMargin = if (isCompactTv) 3 else 5
            val posterToPosterMargin = if (isCompactTv) 3 else 4
            val column = LinearLayout(parent.context).apply {
                orientation = LinearLayout.VERTICAL
                layoutParams = RecyclerView.LayoutParams(
                    dp(columnWidth),
                    ViewGroup.LayoutParams.MATCH_PARENT
                ).apply {
                    marginEnd = dp(2)
                }
                clipChildren = true
                clipToPadding = true
                // Lets the cards inside take focus before the column itself.
                descendantFocusability = ViewGroup.FOCUS_AFTER_DESCENDANTS
            }

            // Each column creates three cells, even when fewer movies will be bound to it.
            val cells = List(3) {
                val card = MaterialCardView(parent.context).apply {
                    layoutParams = LinearLayout.LayoutParams(
                        dp(posterWidth),
                        dp(posterHeight)
                    ).apply {
                        bottomMargin = dp(posterBottomMargin)
                        marginStart = dp(posterToPosterMargin)
                    }
                    radius = dp(10).toFloat()
                    cardElevation = dp(3).toFloat()
                    strokeWidth = dp(1)
                    setStrokeColor(Color.parseColor("#22FFFFFF"))
                    setCardBackgroundColor(Color.parseColor("#22000000"))
                    isFocusable = true
                    isFocusableInTouchMode = false
                    isClickable = true
                    // Clips the poster image to the card's rounded outline.
                    clipToOutline = true
                }

                val poster = ImageView(parent.context).apply {
                    layoutParams = ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT
                    )
                    // FIT_CENTER keeps the whole poster visible inside the card without cropping.
                    scaleType = ImageView.ScaleType.FIT_CENTER
                    adjustViewBounds = true
                }

                card.addView(poster)
                column.addView(card)
                PosterCell(card, poster)
            }

            return ColumnViewHolder(column, cells)
        }

        override fun onBindViewHolder(holder: ColumnViewHolder, position: Int) {
            holder.bind(columns[position])
        }

        override fun getItemCount(): Int = columns.size

        /**
         * Scrolls back to the first column, then posts so the focus request runs after that column
         * has been laid out and bound.
         */
        fun requestFirstMovieFocus(parentRecycler: RecyclerView) {
            parentRecycler.scrollToPosition(0)
            parentRecycler.post {
                (parentRecycler.findViewHolderForAdapterPosition(0) as? ColumnViewHolder)
                    ?.requestFirstFocus()
            }
        }

        override fun onViewRecycled(holder: ColumnViewHolder) {
            holder.recycle()
            super.onViewRecycled(holder)
        }

        inner class ColumnViewHolder(
            itemView: View,
            private val cells: List<PosterCell>
        ) : RecyclerView.ViewHolder(itemView) {

            /**
             * Cells beyond the chunk size are emptied: image request cleared, card INVISIBLE so
             * the column keeps its height and alignment, and unfocusable with listeners removed so
             * the D-pad skips it.
             */
            fun bind(items: List<Movie>) {
                cells.forEachIndexed { cellIndex, cell ->
                    val movie = items.getOrNull(cellIndex)

                    if (movie == null) {
                        Glide.with(cell.poster.context).clear(cell.poster)
                        cell.card.visibility = View.INVISIBLE
                        cell.card.isFocusable = false
                        cell.card.isClickable = false
                        cell.card.onFocusChangeListener = null
                        cell.card.setOnClickListener(null)
                        cell.card.setOnKeyListener(null)
                        return@forEachIndexed
                    }

                    // A reused cell may have been emptied before, so visibility, focusability and
                    // clickability are restored before binding.
                    cell.card.visibility = View.VISIBLE
                    cell.card.isFocusable = true
                    cell.card.isFocusableInTouchMode = false
                    cell.card.isClickable = true

                    loadPoster(cell.poster, movie)

                    // Listeners are set on each bind so each one captures the movie now in this
                    // cell.
                    cell.card.setOnFocusChangeListener { _, hasFocus ->
                        animatePosterFocus(cell.card, hasFocus)
                        if (hasFocus) {
                            onMovieFocused(movie)
                        }
                    }

                    cell.card.setOnClickListener {
                        onMovieClicked(movie)
                    }

                    cell.card.setOnKeyListener { _, keyCode, event ->
                        if (event.action == KeyEvent.ACTION_DOWN &&
                            (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER)
                        ) {
                            onMovieClicked(movie)
                            true
                        } else {
                            false
                        }
                    }
                }
            }

            /**
             * Focuses the first visible card, which after bind is the first movie of the column.
             */
            fun requestFirstFocus() {
                cells.firstOrNull { it.card.visibility == View.VISIBLE }?.card?.requestFocus()
            }

            /**
             * Clears pending image loads and undoes any focus animation, so a card recycled while
             * focused does not come back enlarged or raised.
             */
            fun recycle() {
                cells.forEach { cell ->
                    Glide.with(cell.poster.context).clear(cell.poster)
                    cell.card.animate().cancel()
                    cell.card.scaleX = 1f
                    cell.card.scaleY = 1f
                    cell.card.translationZ = 0f
                }
            }
        }
    }

    /**
     * Source priority is posterUrl, then cover, then backdropUrl, each passed through
     * cleanImageUrl; with none, the app logo loads, and it is also the placeholder and error
     * image.
     */
    private fun loadPoster(poster: ImageView, movie: Movie) {
        val imageUrl = cleanImageUrl(movie.posterUrl)
            ?: cleanImageUrl(movie.cover)
            ?: cleanImageUrl(movie.backdropUrl)

        Glide.with(poster.context)
            .load(imageUrl ?: R.drawable.logo_ixrivik)
            .placeholder(R.drawable.logo_ixrivik)
            .error(R.drawable.logo_ixrivik)
            .fitCenter()
            .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
            .into(poster)
    }

    /**
     * Turns escaped slashes back into plain ones, trims, and returns null for null or blank input;
     * " a\/b.jpg " becomes a/b.jpg.
     */
    internal fun cleanImageUrl(url: String?): String? {
        return url
            ?.replace("\\/", "/")
            ?.trim()
            ?.takeIf { it.isNotBlank() }
    }

    /**
     * Cancels any running animation first so quick focus changes start from the current state;
     * focused means scale 1.07, 10 dp of translationZ over 140 ms and a thicker white stroke.
     */
    private fun animatePosterFocus(card: MaterialCardView, hasFocus: Boolean) {
        val scale = if (hasFocus) 1.07f else 1f
        card.animate().cancel()
        card.animate()
            .scaleX(scale)
            .scaleY(scale)
            .translationZ(if (hasFocus) dp(10).toFloat() else 0f)
            .setDuration(140L)
            .start()
        card.strokeWidth = if (hasFocus) dp(2) else dp(1)
        card.setStrokeColor(
            if (hasFocus) Color.WHITE else Color.parseColor("#22FFFFFF")
        )
    }

    /**
     * Converts dp to pixels and truncates, so at density 1.5 dp(58) = 87 and dp(3) = 4.
     */
    private fun dp(value: Int): Int {
        return (value * resources.displayMetrics.density).toInt()
    }

    companion object {
        private const val TAG = "IXRIVIK_MOVIES"
        private const val ALL_CATEGORY_ID = "__ALL_MOVIES__"
        /**
         * Id given by buildLocalMovieCategories to movies whose categoryId is null or blank.
         */
        private const val UNCATEGORIZED_ID = "__UNCATEGORIZED__"

        // Película que se excluye del catálogo mostrado.
        private const val EXCLUDED_AMAZON_MOVIE_ID = 1_078_306
    }
}
