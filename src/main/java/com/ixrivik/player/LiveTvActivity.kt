/*
 * Shows a live TV screen for a D-pad remote. Channels come from the local catalog, which is synced
 * once if it is empty, and categories come from the server. A preview box plays a chosen channel
 * and can hand it off to a full-screen player. onCreate reads the credentials, binds the views,
 * sets up the preview box and both adapters, then loadLiveTv fills the lists and selects the
 * synthetic all-channels category. Focus callbacks from LiveChannelAdapter update the preview's
 * text and logo, while OK starts playback on a lazily built ExoPlayer held in previewPlayer.
 * previewPlayingChannel ties the steps together: it decides whether focus changes keep the video,
 * whether OK on the box opens PlayerActivity, and which channel onResume restarts after onStop
 * released the player.
 */
package com.ixrivik.player

import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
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
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.ixrivik.player.database.repository.CatalogRepository
import com.ixrivik.player.database.sync.CatalogSyncManager
import com.ixrivik.player.models.Category
import com.ixrivik.player.models.Movie
import com.ixrivik.player.network.RetrofitClient
import com.ixrivik.player.server.ServerManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * LiveTvActivity - Pantalla de TV EN VIVO.
 *
 * Esta versión está pensada para teclado/control remoto:
 * - Carga los canales desde el catálogo local y las categorías desde el servidor.
 * - Si el catálogo está vacío, sincroniza este contenido antes de mostrarlo.
 * - Canales en filas: logo a la izquierda, nombre a la derecha.
 * - Preview con mini reproductor, logo y estado; el panel EPG queda oculto.
 * - OK sobre un canal lo reproduce en el preview; OK sobre el preview abre el reproductor en pantalla completa.
 */
class LiveTvActivity : AppCompatActivity() {

    companion object {
        private const val TAG = "IXRIVIK_LIVE"
        private const val CATEGORY_ALL = "__all_live__"
        /**
         * Used by buildLiveStreamUrl whenever a channel's containerExtension is null or blank
         * after trimming and removing a leading dot.
         */
        private const val DEFAULT_LIVE_EXTENSION = "m3u8"
        /**
         * Intent extra keys for the credentials. onCreate trims both values and finishes the
         * activity if either ends up blank.
         */
        const val EXTRA_USERNAME = "USERNAME"
        const val EXTRA_PASSWORD = "PASSWORD"
    }

    private lateinit var rvCategories: RecyclerView
    private lateinit var rvChannels: RecyclerView
    private lateinit var rvEpg: RecyclerView
    private lateinit var tvSelectedCategory: TextView
    private lateinit var previewContainer: View
    private lateinit var playerPreview: PlayerView
    private lateinit var ivPreviewPlaceholder: ImageView
    private lateinit var tvPreviewChannelName: TextView
    private lateinit var tvPreviewCategory: TextView
    private lateinit var tvPreviewMessage: TextView
    private lateinit var tvEpgUnavailable: TextView
    /**
     * Null until createPreviewPlayerIfNeeded first runs, and null again after
     * releasePreviewPlayer. onResume treats null as a sign that the player must be rebuilt.
     */
    private var previewPlayer: ExoPlayer? = null
    /**
     * The channel last started with OK. It survives player errors and onStop, so
     * openPreviewFullScreen and onResume can still use it. While it is set, showChannelPreview
     * keeps the video instead of showing logos.
     */
    private var previewPlayingChannel: Movie? = null
    private var currentChannel: Movie? = null

    /**
     * Base address for both the stream URLs and the category API call. It is trimmed and stripped
     * of trailing slashes only when stream URLs are built.
     */
    private lateinit var serverUrl: String
    private var username = ""
    private var password = ""

    /**
     * Same list and order as the category adapter, so an index found here is also an adapter
     * position for returnToEnteredCategory.
     */
    private var categories: List<Category> = emptyList()
    private var currentCategory: Category? = null
    /**
     * Full live list from the repository. Each category view is a filtered copy of it, never a
     * separate query.
     */
    private var allChannels: List<Movie> = emptyList()
    private var enteredCategoryId: String? = null

    private lateinit var catalogRepository: CatalogRepository
    private lateinit var catalogSyncManager: CatalogSyncManager
    private lateinit var categoryAdapter: LiveCategoryAdapter
    private lateinit var channelAdapter: LiveChannelAdapter

    // Al volver del reproductor en pantalla completa se reanuda el canal en el preview.
    private var returningFromFullScreen = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Forzar vista horizontal.
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE

        setContentView(R.layout.activity_live_tv)

        serverUrl = ServerManager.getServer(applicationContext)
        catalogRepository = CatalogRepository.getInstance(applicationContext)
        catalogSyncManager = CatalogSyncManager.getInstance(applicationContext)

        // A missing extra becomes an empty string through orEmpty, so the blank check below covers
        // both null and whitespace.
        username = intent.getStringExtra(EXTRA_USERNAME)?.trim().orEmpty()
        password = intent.getStringExtra(EXTRA_PASSWORD)?.trim().orEmpty()

        // Finishing here happens before bindViews, so the lateinit views stay uninitialized. That
        // is why releasePreviewPlayer and onResume check isInitialized.
        if (username.isBlank() || password.isBlank()) {
            Toast.makeText(this, "No se encontraron credenciales", Toast.LENGTH_SHORT).show()
            finish()
            return
        }

        // Order matters: views must be bound before any setup touches them, and the adapters must
        // exist before loadLiveTv submits items to them.
        bindViews()
        configurePreviewPlayer()
        configureRecyclerViews()
        configureInitialPreview()
        loadLiveTv()
    }

    private fun bindViews() {
        rvCategories = findViewById(R.id.rvLiveCategories)
        rvChannels = findViewById(R.id.rvLiveChannels)
        rvEpg = findViewById(R.id.rvEpg)
        tvSelectedCategory = findViewById(R.id.tvSelectedCategory)

        tvPreviewChannelName = findViewById(R.id.tvPreviewChannelName)
        tvPreviewCategory = findViewById(R.id.tvPreviewCategory)
        tvPreviewMessage = findViewById(R.id.tvPreviewMessage)
        tvEpgUnavailable = findViewById(R.id.tvEpgUnavailable)
        ivPreviewPlaceholder = findViewById(R.id.ivPreviewPlaceholder)

        previewContainer = findViewById(R.id.previewContainer)
        playerPreview = findViewById(R.id.playerPreview)
    }

    /**
     * Preview coherente: mini reproductor real en la caja.
     *
     * Flujo esperado:
     * 1. Entras a TV en vivo: cargan las categorías sin iniciar video automáticamente.
     * 2. Seleccionas categoría: se enfoca el primer canal, pero sigue sin reproducir.
     * 3. Presionas OK sobre un canal: el preview reproduce ese canal adentro del recuadro.
     * 4. Presionas → desde un canal: el foco pasa a la caja; OK en la caja abre la pantalla completa.
     */
    private fun configurePreviewPlayer() {
        // Hides the player's own controls; the surrounding container handles all keys for the
        // preview.
        playerPreview.useController = false
        // The container, not the PlayerView, takes focus. Click and OK both route to
        // openPreviewFullScreen, which refuses when nothing has been played yet.
        previewContainer.apply {
            isFocusable = true
            isFocusableInTouchMode = false
            isClickable = true
            setOnClickListener {
                openPreviewFullScreen()
            }
            // Only ACTION_DOWN is handled. Returning false for key-up and for other keys lets
            // default focus handling run for them.
            setOnKeyListener { _, keyCode, event ->
                if (event.action != KeyEvent.ACTION_DOWN) return@setOnKeyListener false

                when (keyCode) {
                    KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER -> {
                        openPreviewFullScreen()
                        true
                    }
                    // LEFT or DOWN sends focus back to the channel list, on the playing channel's
                    // row if it is in the current list.
                    KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_DOWN -> {
                        requestPlayingChannelFocus()
                        true
                    }
                    else -> false
                }
            }

            // Mantener la caja estable, sin zoom visual.
            setOnFocusChangeListener { view, _ ->
                view.animate().cancel()
                view.scaleX = 1f
                view.scaleY = 1f
                view.alpha = 1f
            }
        }
    }

    /**
     * Returns the existing player if there is one. Otherwise it builds one, attaches the state
     * listener and binds it to playerPreview, so every later call shares the same instance until
     * release.
     */
    private fun createPreviewPlayerIfNeeded(): ExoPlayer {
        previewPlayer?.let { return it }

        val player = ExoPlayer.Builder(this).build().apply {
            addListener(object : Player.Listener {
                // Mirrors player state into the box: buffering shows the loading text, ready swaps
                // the logo for video, and ended falls back to the stopped state.
                override fun onPlaybackStateChanged(playbackState: Int) {
                    when (playbackState) {
                        Player.STATE_BUFFERING -> {
                            tvPreviewMessage.visibility = View.VISIBLE
                            tvPreviewMessage.text = "Cargando canal..."
                        }
                        Player.STATE_READY -> {
                            ivPreviewPlaceholder.visibility = View.GONE
                            playerPreview.visibility = View.VISIBLE
                            tvPreviewMessage.visibility = View.GONE
                        }
                        Player.STATE_ENDED -> {
                            showPreviewStoppedState("La transmisión terminó")
                        }
                    }
                }

                // Errors do not clear previewPlayingChannel. The box shows the channel logo and
                // message, and OK on the box can still open full screen.
                override fun onPlayerError(error: PlaybackException) {
                    Log.e(TAG, "Error en preview", error)
                    showPreviewStoppedState("No se pudo reproducir este canal")
                }
            })
        }

        previewPlayer = player
        playerPreview.player = player
        return player
    }

    /**
     * Plays the given channel inside the preview box. A blank URL (streamId of zero or less) shows
     * a toast and leaves all preview state unchanged.
     */
    private fun playChannelInPreview(channel: Movie) {
        val streamUrl = buildLiveStreamUrl(channel)
        if (streamUrl.isBlank()) {
            Toast.makeText(this, "No se pudo construir la URL del canal", Toast.LENGTH_SHORT).show()
            return
        }

        // Set before playback starts so that later focus changes keep showing this channel instead
        // of swapping in logos.
        previewPlayingChannel = channel
        currentChannel = channel
        tvPreviewChannelName.text = channel.displayTitle
        tvPreviewCategory.text = currentCategory?.categoryName ?: "TV EN VIVO"

        // Cancels any pending logo load on the placeholder so it cannot repaint the view after the
        // video is made visible.
        Glide.with(this).clear(ivPreviewPlaceholder)
        ivPreviewPlaceholder.visibility = View.GONE
        playerPreview.visibility = View.VISIBLE
        tvPreviewMessage.visibility = View.VISIBLE
        tvPreviewMessage.text = "Cargando canal..."

        try {
            val player = createPreviewPlayerIfNeeded()
            // Stop and clear before setting the new item, so the previous channel does not keep
            // playing while the same player is reused.
            player.stop()
            player.clearMediaItems()
            player.setMediaItem(MediaItem.fromUri(streamUrl))
            player.prepare()
            player.playWhenReady = true
            Log.d(TAG, "Preview iniciado | id=${channel.streamId} | name=${channel.displayTitle}")

            // Deja el foco en la caja del preview.
            previewContainer.post { previewContainer.requestFocus() }
        } catch (e: Exception) {
            Log.e(TAG, "No se pudo iniciar el preview", e)
            showPreviewStoppedState("No se pudo reproducir este canal")
        }
    }

    /**
     * Opens the full-screen player for the channel already playing in the preview; without one it
     * prompts the user and moves focus back to the list.
     */
    private fun openPreviewFullScreen() {
        val channel = previewPlayingChannel
        if (channel == null) {
            Toast.makeText(this, "Selecciona un canal y presiona OK primero", Toast.LENGTH_SHORT).show()
            requestChannelListFocus()
            return
        }

        // The flag makes onResume restart the preview on return. Pausing first stops the preview
        // audio while PlayerActivity starts, and onStop then releases the player.
        returningFromFullScreen = true
        previewPlayer?.playWhenReady = false
        openFullScreenPlayer(channel)
    }

    private fun requestChannelListFocus() {
        requestPlayingChannelFocus()
    }


    /**
     * Finds the playing channel in the current, possibly filtered, list. If it is absent or
     * nothing plays, it uses the first visible row, or 0 when none is laid out. Example: playing
     * id 42 at index 5 gives 5; after switching to a category without it, first visible row 3
     * gives 3.
     */
    private fun requestPlayingChannelFocus() {
        val playingId = previewPlayingChannel?.streamId
        val targetIndex = playingId?.let { channelAdapter.indexOfStreamId(it) } ?: -1
        val fallbackIndex = (rvChannels.layoutManager as? LinearLayoutManager)
            ?.findFirstVisibleItemPosition()
            ?.takeIf { it >= 0 }
            ?: 0
        val index = if (targetIndex >= 0) targetIndex else fallbackIndex

        // Scroll first, then post: the target row may have no view holder until the next layout.
        // If it still has none, the RecyclerView itself takes focus.
        rvChannels.scrollToPosition(index)
        rvChannels.post {
            rvChannels.findViewHolderForAdapterPosition(index)?.itemView?.requestFocus()
                ?: rvChannels.requestFocus()
        }
    }

    /**
     * Hides the video and shows a message plus the playing channel's logo, or the app logo when no
     * channel has been played.
     */
    private fun showPreviewStoppedState(message: String) {
        playerPreview.visibility = View.GONE
        ivPreviewPlaceholder.visibility = View.VISIBLE
        tvPreviewMessage.visibility = View.VISIBLE
        tvPreviewMessage.text = message
        previewPlayingChannel?.let { loadPreviewLogo(it) }
            ?: ivPreviewPlaceholder.setImageResource(R.drawable.logo_ixrivik)
    }

    /**
     * Prefers posterUrl and falls back to streamIcon. The app logo serves as both placeholder and
     * error image.
     */
    private fun loadPreviewLogo(channel: Movie) {
        val imageUrl = cleanImageUrl(channel.posterUrl) ?: cleanImageUrl(channel.streamIcon)
        Glide.with(this)
            .load(imageUrl)
            .fitCenter()
            .placeholder(R.drawable.logo_ixrivik)
            .error(R.drawable.logo_ixrivik)
            .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
            .into(ivPreviewPlaceholder)
    }

    /**
     * Detaches the player from the view before releasing it. The isInitialized guard covers the
     * case where onCreate finished before bindViews.
     */
    private fun releasePreviewPlayer() {
        if (::playerPreview.isInitialized) {
            playerPreview.player = null
        }
        previewPlayer?.release()
        previewPlayer = null
    }

    /**
     * Wires both lists. Category clicks record enteredCategoryId, and channel rows report focus,
     * OK and arrow keys back to this activity.
     */
    private fun configureRecyclerViews() {
        categoryAdapter = LiveCategoryAdapter { category ->
            enteredCategoryId = category.categoryId
            selectCategory(category)
        }

        // Focus only updates the preview text and logo, OK starts playback, RIGHT moves to the
        // box, LEFT returns to the category, and UP/DOWN wrap around the list.
        channelAdapter = LiveChannelAdapter(
            onChannelFocused = { channel -> showChannelPreview(channel) },
            onChannelSelected = { channel -> playChannelInPreview(channel) },
            onMoveRight = { previewContainer.requestFocus() },
            onMoveLeft = { returnToEnteredCategory() },
            onMoveVertical = { position, direction -> moveChannelFocusCircular(position, direction) }
        )

        rvCategories.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        rvCategories.adapter = categoryAdapter
        rvCategories.setHasFixedSize(true)
        rvCategories.overScrollMode = View.OVER_SCROLL_NEVER

        rvChannels.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        rvChannels.adapter = channelAdapter
        rvChannels.setHasFixedSize(true)
        rvChannels.overScrollMode = View.OVER_SCROLL_NEVER

        // The EPG list gets a layout manager but stays hidden; showChannelPreview keeps it gone
        // and shows the unavailable text instead.
        rvEpg.layoutManager = LinearLayoutManager(this)
        rvEpg.visibility = View.GONE
    }

    private fun configureInitialPreview() {
        tvPreviewChannelName.text = "Selecciona un canal"
        tvPreviewCategory.text = "TV EN VIVO"
        tvPreviewMessage.text = "Selecciona un canal"
        tvEpgUnavailable.text = "Programación no disponible"
        tvEpgUnavailable.visibility = View.VISIBLE
        playerPreview.visibility = View.GONE
        ivPreviewPlaceholder.visibility = View.VISIBLE
        ivPreviewPlaceholder.setImageResource(R.drawable.logo_ixrivik)
    }

    /**
     * Runs in lifecycleScope. Repository, sync and network work hop to Dispatchers.IO, and all
     * view updates happen back on the main thread between those hops.
     */
    private fun loadLiveTv() {
        lifecycleScope.launch {
            try {
                allChannels = withContext(Dispatchers.IO) {
                    catalogRepository.getAllLive()
                }

                // Si el usuario entra directo a TV y la base todavía está vacía,
                // sincronizamos aquí.
                if (allChannels.isEmpty()) {
                    tvSelectedCategory.text = "Cargando canales..."
                    tvPreviewMessage.visibility = View.VISIBLE
                    tvPreviewMessage.text = "Preparando catálogo de TV..."

                    // The sync result is only logged; the catalog is re-read either way, and an
                    // empty result is handled just below.
                    val syncResult = withContext(Dispatchers.IO) {
                        catalogSyncManager.syncIfNeeded(username, password, serverUrl)
                    }
                    Log.d(TAG, "Sincronización solicitada desde TV | resultado=${syncResult::class.simpleName}")

                    allChannels = withContext(Dispatchers.IO) {
                        catalogRepository.getAllLive()
                    }
                }

                // Still empty after syncing: both lists are cleared and the category request is
                // skipped entirely.
                if (allChannels.isEmpty()) {
                    categoryAdapter.submitItems(emptyList())
                    channelAdapter.submitItems(emptyList())
                    tvSelectedCategory.text = "TV EN VIVO"
                    tvPreviewMessage.visibility = View.VISIBLE
                    tvPreviewMessage.text = "No hay canales disponibles"
                    Toast.makeText(this@LiveTvActivity, "No se encontraron canales de TV", Toast.LENGTH_SHORT).show()
                    Log.w(TAG, "TV sin canales después de sincronizar")
                    return@launch
                }

                // loadLiveCategories never throws; any failure yields an empty list, which makes
                // buildCategories fall back to generated names.
                val remoteCategories = withContext(Dispatchers.IO) {
                    loadLiveCategories()
                }
                categories = buildCategories(allChannels, remoteCategories)
                categoryAdapter.submitItems(categories)

                categories.find { it.categoryId == CATEGORY_ALL }?.let { selectCategory(it) }
                rvCategories.post {
                    rvCategories.findViewHolderForAdapterPosition(0)?.itemView?.requestFocus()
                }

                Log.d(TAG, "TV cargada | canales=${allChannels.size} | categorias=${categories.size}")
            } catch (e: Exception) {
                Log.e(TAG, "Error cargando TV en vivo", e)
                Toast.makeText(this@LiveTvActivity, "No se pudo cargar TV en vivo", Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Fetches the server's live categories. A non-successful response, a null body or an exception
     * each yield an empty list.
     */
    private suspend fun loadLiveCategories(): List<Category> {
        return try {
            val api = RetrofitClient.getApiService(serverUrl)
            val response = api.getLiveCategories(username, password)
            if (response.isSuccessful) response.body().orEmpty() else emptyList()
        } catch (e: Exception) {
            Log.w(TAG, "No se pudieron cargar categorías", e)
            emptyList()
        }
    }

    private fun buildCategories(channels: List<Movie>, remoteCategories: List<Category>): List<Category> {
        val channelCategoryIds = channels.mapNotNull { it.categoryId?.takeIf { id -> id.isNotBlank() } }.toSet()
        // Keeps the server's order. Server categories with no local channels never appear.
        val usableCategories = remoteCategories.filter { it.categoryId in channelCategoryIds }

        return buildList {
            add(Category(categoryId = CATEGORY_ALL, categoryName = "TODOS"))
            addAll(usableCategories)

            if (usableCategories.isEmpty()) {
                // Sorted as strings, so "10" comes before "7".
                channelCategoryIds.sorted().forEach { id ->
                    add(Category(categoryId = id, categoryName = "CATEGORÍA $id"))
                }
            }
        }
    }

    /**
     * Marks the category selected and swaps the channel list to its channels. It does not touch
     * playback.
     */
    private fun selectCategory(category: Category) {
        currentCategory = category
        categoryAdapter.setSelectedCategory(category.categoryId)
        tvSelectedCategory.text = category.categoryName

        val filteredChannels = if (category.categoryId == CATEGORY_ALL) {
            allChannels
        } else {
            allChannels.filter { it.categoryId == category.categoryId }
        }

        channelAdapter.submitItems(filteredChannels)
        // Updates the preview for the first channel. If a channel is already playing,
        // showChannelPreview keeps that video and its name.
        filteredChannels.firstOrNull()?.let { showChannelPreview(it) }

        // Posted because notifyDataSetChanged rebinds rows on the next layout; before that,
        // position 0 may have no view holder.
        rvChannels.post {
            rvChannels.findViewHolderForAdapterPosition(0)?.itemView?.requestFocus()
        }
    }

    /**
     * Moves focus back to the clicked category, or to the current one if none was clicked. It does
     * nothing if neither exists or the id is not in categories.
     */
    private fun returnToEnteredCategory() {
        val targetCategoryId = enteredCategoryId ?: currentCategory?.categoryId ?: return
        val index = categories.indexOfFirst { it.categoryId == targetCategoryId }
        if (index >= 0) {
            rvCategories.scrollToPosition(index)
            rvCategories.post {
                rvCategories.findViewHolderForAdapterPosition(index)?.itemView?.requestFocus()
                    ?: rvCategories.requestFocus()
            }
        }
    }

    /**
     * Wraps focus around the channel list. Example with 10 items: DOWN at 9 goes to 0, UP at 0
     * goes to 9, DOWN at 4 goes to 5. NO_POSITION, reported by an unbound holder, is ignored.
     */
    private fun moveChannelFocusCircular(currentPosition: Int, direction: Int) {
        val itemCount = channelAdapter.itemCount
        if (itemCount <= 0 || currentPosition == RecyclerView.NO_POSITION) return

        val nextPosition = when {
            direction > 0 && currentPosition >= itemCount - 1 -> 0
            direction > 0 -> currentPosition + 1
            currentPosition <= 0 -> itemCount - 1
            else -> currentPosition - 1
        }

        // A wrap can jump to a row that is off-screen, so scroll first and focus it after layout.
        rvChannels.scrollToPosition(nextPosition)
        rvChannels.post {
            rvChannels.findViewHolderForAdapterPosition(nextPosition)?.itemView?.requestFocus()
        }
    }

    /**
     * Runs on every channel focus. Without a playing channel it shows the focused channel's logo
     * and an "OK para reproducir" hint.
     */
    private fun showChannelPreview(channel: Movie) {
        currentChannel = channel

        // Si ya hay un canal reproduciéndose en el preview, se mantiene el video
        // al enfocar otro canal o categoría.
        if (previewPlayingChannel != null) {
            playerPreview.visibility = View.VISIBLE
            ivPreviewPlaceholder.visibility = View.GONE
            tvPreviewMessage.visibility = View.GONE
            // Only the name is refreshed; the category label keeps whatever it showed when
            // playback began.
            tvPreviewChannelName.text = previewPlayingChannel?.displayTitle ?: channel.displayTitle
            return
        }

        tvPreviewChannelName.text = channel.displayTitle
        tvPreviewCategory.text = currentCategory?.categoryName ?: "TV EN VIVO"

        playerPreview.visibility = View.GONE
        ivPreviewPlaceholder.visibility = View.VISIBLE
        loadPreviewLogo(channel)
        tvPreviewMessage.visibility = View.VISIBLE
        tvPreviewMessage.text = "OK para reproducir"

        // La programación (EPG) queda oculta.
        rvEpg.visibility = View.GONE
        tvEpgUnavailable.visibility = View.VISIBLE
    }

    /**
     * Starts PlayerActivity with the chosen stream plus parallel lists of the visible channels, so
     * the full-screen player can switch channels.
     */
    private fun openFullScreenPlayer(channel: Movie) {
        val streamUrl = buildLiveStreamUrl(channel)
        if (streamUrl.isBlank()) {
            Toast.makeText(this, "No se pudo construir la URL del canal", Toast.LENGTH_SHORT).show()
            return
        }

        Log.d(TAG, "Abriendo canal | id=${channel.streamId} | name=${channel.displayTitle}")

        // Uses the same filter as selectCategory, so the lists follow the category currently
        // shown, not necessarily the one the channel came from.
        val visibleChannels = if (currentCategory?.categoryId == CATEGORY_ALL) {
            allChannels
        } else {
            allChannels.filter { it.categoryId == currentCategory?.categoryId }
        }

        // Channels with a non-positive streamId get an empty URL here, keeping the URL, name and
        // category lists index-aligned.
        val channelUrls = visibleChannels.map { buildLiveStreamUrl(it) }
        val channelNames = visibleChannels.map { it.displayTitle }
        val categoryMap = categories.associate { it.categoryId to it.categoryName }
        // The server's name for each channel's category, else the current category name, else the
        // default label.
        val channelCategories = visibleChannels.map { ch ->
            categoryMap[ch.categoryId] ?: currentCategory?.categoryName ?: "TV EN VIVO"
        }
        // Is -1 when the channel is not in the visible list, for example when it was played before
        // switching to another category. It is passed on as-is.
        val initialIndex = visibleChannels.indexOfFirst { it.streamId == channel.streamId }

        val intent = Intent(this, PlayerActivity::class.java).apply {
            putExtra("STREAM_URL", streamUrl)
            putExtra("CHANNEL_NAME", channel.displayTitle)
            putExtra("CONTENT_TYPE", "LIVE")
            putExtra("CONTENT_TITLE", channel.displayTitle)
            putExtra("IS_LIVE", true)
            putStringArrayListExtra("LIVE_CHANNEL_URLS", ArrayList(channelUrls))
            putStringArrayListExtra("LIVE_CHANNEL_NAMES", ArrayList(channelNames))
            putStringArrayListExtra("LIVE_CHANNEL_CATEGORIES", ArrayList(channelCategories))
            putExtra("LIVE_CHANNEL_INDEX", initialIndex)
        }
        startActivity(intent)
    }

    /**
     * Builds the live stream URL. Example: base "S/" and streamId 15 with extension ".ts" give
     * "S/live/<username>/<password>/15.ts"; a null extension gives "15.m3u8".
     */
    private fun buildLiveStreamUrl(channel: Movie): String {
        val streamId = channel.streamId
        // A non-positive id returns an empty string, which every caller treats as "cannot play".
        if (streamId <= 0) return ""

        val base = serverUrl.trim().trimEnd('/')
        val ext = channel.containerExtension
            ?.trim()
            ?.removePrefix(".")
            ?.takeIf { it.isNotBlank() }
            ?: DEFAULT_LIVE_EXTENSION

        return "$base/live/$username/$password/$streamId.$ext"
    }

    /**
     * Turns escaped "\/" into "/", trims, and maps blank to null so the caller's fallback chain
     * moves to the next source.
     */
    private fun cleanImageUrl(url: String?): String? {
        return url
            ?.replace("\\/", "/")
            ?.trim()
            ?.takeIf { it.isNotBlank() }
    }

    /**
     * Builds category rows in code and tracks the highlighted row by category id rather than by
     * position, so the highlight survives list replacement.
     */
    private class LiveCategoryAdapter(
        private val onCategorySelected: (Category) -> Unit
    ) : RecyclerView.Adapter<LiveCategoryAdapter.ViewHolder>() {

        private var items: List<Category> = emptyList()
        private var selectedCategoryId: String? = null

        class ViewHolder(val textView: TextView) : RecyclerView.ViewHolder(textView)

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            /**
             * Screens narrower than 540dp at their smallest width get smaller rows, padding and
             * text.
             */
            val isSmall = parent.context.resources.configuration.smallestScreenWidthDp < 540
            val textView = TextView(parent.context).apply {
                layoutParams = RecyclerView.LayoutParams(
                    RecyclerView.LayoutParams.MATCH_PARENT,
                    dp(if (isSmall) 46 else 58)
                )
                gravity = Gravity.CENTER_VERTICAL
                setPadding(dp(if (isSmall) 8 else 16), 0, dp(if (isSmall) 6 else 12), 0)
                setTextColor(Color.WHITE)
                textSize = if (isSmall) 11f else 16f
                // Compact rows wrap to at most two lines; larger screens have no line limit.
                maxLines = if (isSmall) 2 else Int.MAX_VALUE
                isFocusable = true
                isFocusableInTouchMode = false
                isClickable = true
            }
            return ViewHolder(textView)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val category = items[position]
            holder.textView.text = category.categoryName
            // Paints from both selection and current focus, because a full rebind can happen while
            // the row is focused.
            updateBackground(holder.textView, category.categoryId == selectedCategoryId, holder.textView.hasFocus())

            holder.textView.setOnClickListener {
                onCategorySelected(category)
            }

            holder.textView.setOnFocusChangeListener { view, hasFocus ->
                updateBackground(view, category.categoryId == selectedCategoryId, hasFocus)
            }

            // La flecha derecha se consume sin mover el foco.
            holder.textView.setOnKeyListener { _, keyCode, event ->
                event.action == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_DPAD_RIGHT
            }
        }

        override fun getItemCount(): Int = items.size

        /**
         * Replaces the whole list and rebinds every row; there is no diffing.
         */
        fun submitItems(newItems: List<Category>) {
            items = newItems
            notifyDataSetChanged()
        }

        /**
         * Rebinds all rows so the old selected row loses its highlight and the new one gains it.
         */
        fun setSelectedCategory(categoryId: String) {
            selectedCategoryId = categoryId
            notifyDataSetChanged()
        }

        /**
         * Focus colour takes priority over the selected colour, and only focused rows get a
         * stroke. A new drawable is created on each call.
         */
        private fun updateBackground(view: View, selected: Boolean, hasFocus: Boolean) {
            view.background = GradientDrawable().apply {
                cornerRadius = view.dp(10).toFloat()
                setColor(
                    when {
                        hasFocus -> Color.parseColor("#7C3AED")
                        selected -> Color.parseColor("#6D28D9")
                        else -> Color.TRANSPARENT
                    }
                )
                if (hasFocus) setStroke(view.dp(2), Color.parseColor("#4D8CFF"))
            }
        }
    }

    /**
     * Fila de canal: logo a la izquierda y nombre a la derecha.
     */
    private class LiveChannelAdapter(
        private val onChannelFocused: (Movie) -> Unit,
        private val onChannelSelected: (Movie) -> Unit,
        private val onMoveRight: () -> Unit,
        private val onMoveLeft: () -> Unit,
        private val onMoveVertical: (position: Int, direction: Int) -> Unit
    ) : RecyclerView.Adapter<LiveChannelAdapter.ViewHolder>() {

        /**
         * The current category's channels, as submitted by selectCategory; positions here are the
         * positions used for focus moves.
         */
        private var items: List<Movie> = emptyList()

        class ViewHolder(
            val root: LinearLayout,
            val logo: ImageView,
            val title: TextView
        ) : RecyclerView.ViewHolder(root)

        /**
         * Builds a horizontal row: fixed-size logo, then a title that takes the remaining width
         * through weight 1.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val context = parent.context
            val isSmall = context.resources.configuration.smallestScreenWidthDp < 540

            val root = LinearLayout(context).apply {
                layoutParams = RecyclerView.LayoutParams(
                    RecyclerView.LayoutParams.MATCH_PARENT,
                    dp(if (isSmall) 58 else 72)
                )
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                setPadding(dp(if (isSmall) 6 else 10), dp(if (isSmall) 4 else 6), dp(if (isSmall) 6 else 10), dp(if (isSmall) 4 else 6))
                isFocusable = true
                isFocusableInTouchMode = false
                isClickable = true
            }

            val logo = ImageView(context).apply {
                layoutParams = LinearLayout.LayoutParams(
                    dp(if (isSmall) 48 else 62),
                    dp(if (isSmall) 44 else 54)
                )
                // CENTER_INSIDE keeps whole logos inside the fixed box without cropping.
                scaleType = ImageView.ScaleType.CENTER_INSIDE
            }

            val title = TextView(context).apply {
                layoutParams = LinearLayout.LayoutParams(
                    0,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    1f
                ).apply {
                    marginStart = dp(if (isSmall) 7 else 12)
                }
                setTextColor(Color.WHITE)
                textSize = if (isSmall) 11f else 16f
                setTypeface(typeface, android.graphics.Typeface.BOLD)
                maxLines = 2
            }

            root.addView(logo)
            root.addView(title)
            return ViewHolder(root, logo, title)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val channel = items[position]
            holder.title.text = channel.displayTitle

            // Repeats cleanImageUrl inline: as a nested class rather than an inner one, the
            // adapter has no outer instance to call it on.
            val imageUrl = channel.posterUrl?.replace("\\/", "/")?.trim()?.takeIf { it.isNotBlank() }
                ?: channel.streamIcon?.replace("\\/", "/")?.trim()?.takeIf { it.isNotBlank() }
            // Loading into a reused holder's ImageView replaces that view's previous request, so
            // recycled rows do not show the wrong logo.
            Glide.with(holder.logo)
                .load(imageUrl)
                .fitCenter()
                .placeholder(R.drawable.logo_ixrivik)
                .error(R.drawable.logo_ixrivik)
                .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                .into(holder.logo)

            updateFocusBackground(holder.root, holder.root.hasFocus())

            // Focus drives the preview through onChannelFocused; the background is repainted on
            // both gain and loss of focus.
            holder.root.setOnFocusChangeListener { view, hasFocus ->
                updateFocusBackground(view, hasFocus)
                if (hasFocus) onChannelFocused(channel)
            }

            holder.root.setOnClickListener { onChannelSelected(channel) }

            // Every handled key returns true, so the default focus search never moves focus; all
            // navigation goes through the callbacks.
            holder.root.setOnKeyListener { _, keyCode, event ->
                if (event.action != KeyEvent.ACTION_DOWN) return@setOnKeyListener false

                when (keyCode) {
                    KeyEvent.KEYCODE_DPAD_RIGHT -> {
                        onMoveRight()
                        true
                    }
                    KeyEvent.KEYCODE_DPAD_LEFT -> {
                        onMoveLeft()
                        true
                    }
                    KeyEvent.KEYCODE_DPAD_UP -> {
                        // bindingAdapterPosition can be NO_POSITION during a rebind;
                        // moveChannelFocusCircular ignores that value.
                        onMoveVertical(holder.bindingAdapterPosition, -1)
                        true
                    }
                    KeyEvent.KEYCODE_DPAD_DOWN -> {
                        onMoveVertical(holder.bindingAdapterPosition, 1)
                        true
                    }
                    KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER -> {
                        onChannelSelected(channel)
                        true
                    }
                    else -> false
                }
            }
        }

        override fun getItemCount(): Int = items.size

        fun submitItems(newItems: List<Movie>) {
            items = newItems
            notifyDataSetChanged()
        }

        /**
         * Searches only the current filtered list and returns -1 when the channel is not in it.
         */
        fun indexOfStreamId(streamId: Int): Int {
            return items.indexOfFirst { it.streamId == streamId }
        }

        /**
         * Unfocused rows keep a thin outline; focused rows get a fill and a thicker stroke.
         */
        private fun updateFocusBackground(view: View, hasFocus: Boolean) {
            view.background = GradientDrawable().apply {
                cornerRadius = view.dp(10).toFloat()
                setColor(if (hasFocus) Color.parseColor("#442D1B69") else Color.TRANSPARENT)
                setStroke(
                    if (hasFocus) view.dp(2) else view.dp(1),
                    if (hasFocus) Color.parseColor("#4D8CFF") else Color.parseColor("#263E78A8")
                )
            }
        }
    }

    /**
     * Releases the player on every stop, including when PlayerActivity covers this screen.
     * previewPlayingChannel is kept so onResume can restart it.
     */
    override fun onStop() {
        releasePreviewPlayer()
        super.onStop()
    }

    /**
     * A return from full screen, or from the background, restarts the preview. Posting waits until
     * the view is ready, and the player is rebuilt because onStop released it.
     */
    override fun onResume() {
        super.onResume()
        if (::playerPreview.isInitialized && (returningFromFullScreen || previewPlayer == null)) {
            returningFromFullScreen = false
            // If no channel was ever started with OK, nothing restarts and the box keeps its
            // placeholder.
            previewPlayingChannel?.let { channel ->
                playerPreview.post { playChannelInPreview(channel) }
            }
        }
    }

    /**
     * Safe to repeat after onStop: previewPlayer is already null then, and the view is only
     * detached again.
     */
    override fun onDestroy() {
        releasePreviewPlayer()
        super.onDestroy()
    }
}

/**
 * Converts dp to pixels by truncation. Example: density 1.5 turns 7 into 10, since 10.5 is
 * truncated.
 */
private fun View.dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()
