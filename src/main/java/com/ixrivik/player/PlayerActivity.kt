/*
 * A full-screen Media3 ExoPlayer screen that plays movies, series episodes and live TV channels
 * from a stream URL and metadata passed as intent extras. onCreate reads those extras into fields,
 * sets up the UI and starts playback through initializePlayer. initializePlayer always releases
 * any earlier player and builds a fresh one, and live channel switches reuse the same path. A
 * Player.Listener drives progress saving: while a movie or series plays, a main-thread Handler
 * reposts progressRunnable every five seconds, and each run writes a ContinueItem through
 * ContinueWatchingManager. Live content has no controller; instead dispatchKeyEvent maps D-pad
 * keys onto a channel panel and info overlay built in code, while NetworkMonitor callbacks pause
 * playback and retry it, and the track dialogs write TrackSelectionOverride values into the
 * player's trackSelectionParameters.
 */
package com.ixrivik.player

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.StateListDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.util.Log
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.lifecycleScope
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.Tracks
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ixrivik.player.continuewatching.ContinueItem
import com.ixrivik.player.continuewatching.ContinueWatchingManager
import com.ixrivik.player.databinding.ActivityPlayerBinding
import com.ixrivik.player.health.ContentHealthManager
import com.ixrivik.player.health.ContentHealthPolicy
import com.ixrivik.player.network.NetworkMonitor
import java.util.Locale
import kotlinx.coroutines.launch

/**
 * Passed as the listener to its own NetworkMonitor, so connectivity changes arrive through
 * onInternetLost and onInternetAvailable below.
 */
class PlayerActivity : AppCompatActivity(), NetworkMonitor.Listener {

    companion object {
        /**
         * Used both as the delay before the first save after startProgressUpdates and as the gap
         * between later saves by progressRunnable.
         */
        private const val PROGRESS_SAVE_INTERVAL_MS = 5_000L
        /**
         * Below this position saveCurrentProgress never creates a new continue-watching entry, but
         * it still overwrites one that already exists.
         */
        private const val MINIMUM_PROGRESS_TO_SAVE_MS = 10_000L
        /**
         * An Int rather than a Long because setControllerShowTimeoutMs takes an Int.
         */
        private const val PLAYER_CONTROLLER_TIMEOUT_MS = 2_500
        /**
         * How long the live channel overlay stays up after showLiveChannelInformation, unless the
         * channel panel is open at that moment.
         */
        private const val LIVE_INFO_TIMEOUT_MS = 3_500L
        /**
         * Caps consecutive live recoveries in onPlayerError; the count returns to zero on
         * STATE_READY and on every initializePlayer call.
         */
        private const val MAX_LIVE_RECOVERY_ATTEMPTS = 3
    }

    /**
     * Assigned first thing in onCreate; every later view access goes through it.
     */
    private lateinit var binding: ActivityPlayerBinding
    /**
     * Created in onCreate before the blank-URL early return, so onStart and onStop, which call
     * start and stop on it, always find it initialised.
     */
    private lateinit var networkMonitor: NetworkMonitor
    private lateinit var continueWatchingManager: ContinueWatchingManager

    /**
     * Null before the first initializePlayer, after releasePlayer, and whenever onCreate never
     * built a player; every track and progress method returns early in that case.
     */
    private var exoPlayer: ExoPlayer? = null
    /**
     * Rewritten on each live channel switch, and isLiveContent also inspects it for a "/live/"
     * path, so the live check can change along with it.
     */
    private var streamUrl: String = ""
    /**
     * Set only by onInternetLost and cleared only by retryPlayback; it stops onInternetAvailable
     * from reacting to an availability callback that follows no loss.
     */
    private var internetWasLost: Boolean = false
    /**
     * Counts live recoveries since the last time the player reached STATE_READY.
     */
    private var liveRecoveryAttempts: Int = 0

    /**
     * Compared case-insensitively against "MOVIE", "SERIES" and "LIVE"; any other value, blank
     * included, disables progress tracking.
     */
    private var contentType: String = ""
    /**
     * Key under which ContinueWatchingManager stores this item; when it is blank,
     * shouldTrackProgress returns false and nothing is saved.
     */
    private var contentKey: String = ""
    private var contentTitle: String = ""
    private var channelName: String = ""
    private var seriesTitle: String = ""
    private var posterUrl: String? = null
    private var backdropUrl: String? = null
    /**
     * These ids default to 0 when the extra is missing, and 0 is read as "absent" throughout, for
     * example when onCreate picks the health-check content id.
     */
    private var movieId: Int = 0
    private var seriesId: Int = 0
    private var episodeId: Int = 0
    private var episodeNumber: Int = 0
    private var seasonNumber: Int = 0
    private var episodeTitle: String? = null
    /**
     * Resume position in milliseconds, clamped to zero or more on read, and overwritten by each
     * successful save so a rebuilt player resumes where the last save left off.
     */
    private var startPositionMs: Long = 0L

    /**
     * The URL, name and category lists are parallel and share one index. The channel count used
     * everywhere is the smaller of the URL and name sizes, and categories are only read through
     * getOrNull, so that list may be shorter.
     */
    private var liveChannelUrls = ArrayList<String>()
    private var liveChannelNames = ArrayList<String>()
    private var liveChannelCategories = ArrayList<String>()
    /**
     * -1 means the current channel's index is unknown; showLiveChannelPanel and changeLiveChannel
     * resolve it by finding streamUrl in the URL list, falling back to 0.
     */
    private var liveChannelIndex: Int = -1

    /**
     * Reset to false by every initializePlayer, so each new stream starts in fit mode.
     */
    private var isScreenExpanded = false

    /**
     * These views exist only after configureLiveTvInterface has run for live content; for anything
     * else they stay null and the safe calls on them do nothing.
     */
    private var liveOverlay: LinearLayout? = null
    private var liveOverlayCategory: TextView? = null
    private var liveOverlayChannel: TextView? = null
    private var liveChannelPanel: LinearLayout? = null
    private var liveChannelList: RecyclerView? = null
    private var liveChannelListAdapter: FullScreenLiveChannelAdapter? = null

    /**
     * A separate handler from progressHandler, so onDestroy can clear the overlay timer and the
     * save loop independently with removeCallbacksAndMessages(null).
     */
    private val liveUiHandler = Handler(Looper.getMainLooper())
    private val progressHandler = Handler(Looper.getMainLooper())
    /**
     * The overlay is hidden only when the channel panel is not showing, so an open panel keeps the
     * channel information on screen past the timeout.
     */
    private val hideLiveOverlayRunnable = Runnable {
        if (
            liveChannelPanel?.visibility != View.VISIBLE
        ) {
            liveOverlay?.visibility = View.GONE
        }
    }

    /**
     * Reposts itself after every save, so the chain keeps running until stopProgressUpdates or
     * onDestroy removes it from progressHandler.
     */
    private val progressRunnable = object : Runnable {
        override fun run() {
            saveCurrentProgress()
            progressHandler.postDelayed(
                this,
                PROGRESS_SAVE_INTERVAL_MS
            )
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The view binding must be inflated and set before any method below touches binding.
        binding = ActivityPlayerBinding.inflate(
            layoutInflater
        )
        setContentView(binding.root)

        // Keeps the display awake for as long as this window is showing, even when nothing is
        // touched.
        window.addFlags(
            WindowManager.LayoutParams
                .FLAG_KEEP_SCREEN_ON
        )

        continueWatchingManager = ContinueWatchingManager(
            applicationContext
        )

        // Must run before everything else below, since the title, controller and live setup all
        // read the fields it fills.
        readPlaybackData()

        // Runs as a coroutine in lifecycleScope next to the rest of onCreate and is cancelled with
        // the activity; its result is only logged, and playback does not wait for it.
        lifecycleScope.launch {

            val healthManager = ContentHealthManager(
                context = this@PlayerActivity
            )

            // The content id prefers the episode, then the movie, then the raw URL: with episodeId
            // 0 and movieId 7 it becomes "movie_7"; with both ids 0 it is streamUrl itself.
            val record =
                healthManager.checkContent(
                    contentId = when {
                        episodeId > 0 -> "episode_$episodeId"
                        movieId > 0 -> "movie_$movieId"
                        else -> streamUrl
                    },
                    streamUrl = streamUrl
                )

            Log.d(
                "IXRIVIK_HEALTH_TEST",
                "URL=$streamUrl | " +
                        "status=${record.status} | " +
                        "failures=${record.consecutiveFailures} | " +
                        "visible=${ContentHealthPolicy.shouldBeVisible(record)} | " +
                        "lastCheckedAt=${record.lastCheckedAt} | " +
                        "retryAfter=${record.retryAfter}"
            )
        }

        // These three need the extras already read; configureLiveTvInterface does nothing unless
        // the content is live.
        configurePlayerContentInformation()
        configureControllerVisibility()
        configureLiveTvInterface()

        // Passing this makes the activity the receiver of the monitor's connectivity callbacks.
        networkMonitor = NetworkMonitor(
            applicationContext,
            this
        )

        binding.btnRetryConnection.setOnClickListener {
            retryPlayback()
        }

        binding.btnTracks.setOnClickListener {
            showTrackSelector()
        }

        // Matches the initial false value of isScreenExpanded.
        binding.btnScreenMode.text = "EXPANDIR"

        binding.btnScreenMode
            .setOnClickListener {
                toggleScreenExpansion()
            }

        // With no URL there is nothing to play: a toast is shown and no player is built, and
        // onStart also skips building one because it checks streamUrl too.
        if (streamUrl.isBlank()) {

            showPlaybackMessage(
                "No se encontró una dirección de reproducción válida."
            )

            return
        }

        // When the network is up the player is built here, and onStart then sees exoPlayer
        // non-null and skips building a second one. Without network only the retry panel shows;
        // the retry button or a later onStart with network builds the player.
        if (
            networkMonitor.isInternetAvailable()
        ) {

            initializePlayer(
                streamUrl
            )

        } else {

            showNoInternet()
        }
    }

    /**
     * Copies every intent extra into fields. Missing strings become empty, except the poster,
     * backdrop and episode title, which stay null. Missing ints become 0, a negative start
     * position is clamped to 0, missing lists become empty, and a missing channel index becomes
     * -1.
     */
    private fun readPlaybackData() {
        streamUrl =
            intent.getStringExtra("STREAM_URL")
                .orEmpty()

        contentType =
            intent.getStringExtra("CONTENT_TYPE")
                .orEmpty()

        contentKey =
            intent.getStringExtra("CONTENT_KEY")
                .orEmpty()

        contentTitle =
            intent.getStringExtra("CONTENT_TITLE")
                .orEmpty()

        channelName =
            intent.getStringExtra("CHANNEL_NAME")
                .orEmpty()

        seriesTitle =
            intent.getStringExtra("SERIES_TITLE")
                .orEmpty()

        posterUrl =
            intent.getStringExtra("POSTER_URL")

        backdropUrl =
            intent.getStringExtra("BACKDROP_URL")

        movieId =
            intent.getIntExtra(
                "MOVIE_ID",
                0
            )

        seriesId =
            intent.getIntExtra(
                "SERIES_ID",
                0
            )

        episodeId =
            intent.getIntExtra(
                "EPISODE_ID",
                0
            )

        episodeNumber =
            intent.getIntExtra(
                "EPISODE_NUMBER",
                0
            )

        seasonNumber =
            intent.getIntExtra(
                "SEASON_NUMBER",
                0
            )

        episodeTitle =
            intent.getStringExtra(
                "EPISODE_TITLE"
            )

        startPositionMs =
            intent
                .getLongExtra(
                    "START_POSITION_MS",
                    0L
                )
                .coerceAtLeast(0L)

        liveChannelUrls =
            intent.getStringArrayListExtra("LIVE_CHANNEL_URLS")
                ?: ArrayList()

        liveChannelNames =
            intent.getStringArrayListExtra("LIVE_CHANNEL_NAMES")
                ?: ArrayList()

        liveChannelCategories =
            intent.getStringArrayListExtra("LIVE_CHANNEL_CATEGORIES")
                ?: ArrayList()

        liveChannelIndex =
            intent.getIntExtra("LIVE_CHANNEL_INDEX", -1)
    }

    /**
     * Sets the title and episode line on the player overlay. initializePlayer and both
     * channel-switch paths call it again, so the labels follow the channel that is current.
     */
    private fun configurePlayerContentInformation() {
        val isSeries =
            contentType.equals(
                "SERIES",
                ignoreCase = true
            )

        // For a series the first non-blank of seriesTitle, contentTitle and channelName wins; for
        // anything else channelName wins over contentTitle. For example, a series with a blank
        // seriesTitle and contentTitle "X" shows "X"; a non-series title may still end up blank
        // and then stays hidden.
        val title =
            if (isSeries) {
                seriesTitle
                    .takeIf {
                        it.isNotBlank()
                    }
                    ?: contentTitle
                        .takeIf {
                            it.isNotBlank()
                        }
                    ?: channelName
            } else {
                channelName
                    .takeIf {
                        it.isNotBlank()
                    }
                    ?: contentTitle
            }

        binding.tvPlayerContentTitle.text =
            title

        binding.tvPlayerContentTitle.visibility =
            if (title.isBlank()) {
                View.GONE
            } else {
                View.VISIBLE
            }

        // Only series get the second line; it is cleared and hidden for every other type.
        if (!isSeries) {
            binding.tvPlayerEpisodeInfo.text =
                ""

            binding.tvPlayerEpisodeInfo.visibility =
                View.GONE

            return
        }

        // Each part is added only when present, and the separator goes only between parts: season
        // 2, episode 5 and title "Pilot" give "Temporada 2  •  Episodio 5  •  Pilot", while a bare
        // title gives just "Pilot" with no leading separator.
        val episodeLine =
            buildString {
                if (seasonNumber > 0) {
                    append("Temporada ")
                    append(seasonNumber)
                }

                if (episodeNumber > 0) {
                    if (isNotEmpty()) {
                        append("  •  ")
                    }

                    append("Episodio ")
                    append(episodeNumber)
                }

                val cleanEpisodeTitle =
                    episodeTitle
                        ?.takeIf {
                            it.isNotBlank()
                        }

                if (cleanEpisodeTitle != null) {
                    if (isNotEmpty()) {
                        append("  •  ")
                    }

                    append(cleanEpisodeTitle)
                }
            }

        binding.tvPlayerEpisodeInfo.text =
            episodeLine

        binding.tvPlayerEpisodeInfo.visibility =
            if (episodeLine.isBlank()) {
                View.GONE
            } else {
                View.VISIBLE
            }
    }

    /**
     * Decides whether the Media3 controller is used at all. Live content and types that are
     * neither movie nor series get no controller and have the title block and both buttons hidden;
     * movies and series get an auto-hiding controller that the title and buttons follow.
     */
    private fun configureControllerVisibility() {
        val isLive =
            isLiveContent()

        val shouldShow =
            shouldShowPlaybackController()

        // The Media3 settings button is looked up by its resource id and hidden in every case; the
        // result is nullable in case the controller layout lacks it.
        val settingsButton =
            binding.playerView.findViewById<View?>(
                androidx.media3.ui.R.id.exo_settings
            )

        settingsButton?.visibility =
            View.GONE

        // Live content is driven by the D-pad channel handling in dispatchKeyEvent instead of the
        // controller.
        if (isLive) {
            binding.playerView.useController =
                false

            binding.playerView.hideController()

            binding.playerContentInfo.visibility =
                View.GONE

            binding.btnTracks.visibility =
                View.GONE

            binding.btnScreenMode.visibility =
                View.GONE

            Log.d(
                "IXRIVIK_CONTROLLER",
                "LIVE | controles ocultos"
            )

            return
        }

        if (!shouldShow) {
            binding.playerView.useController =
                false

            binding.playerView.hideController()

            binding.playerContentInfo.visibility =
                View.GONE

            binding.btnTracks.visibility =
                View.GONE

            binding.btnScreenMode.visibility =
                View.GONE

            Log.d(
                "IXRIVIK_CONTROLLER",
                "Tipo no VOD/SERIES | " +
                        "controles ocultos"
            )

            return
        }

        // From here on only movies and series remain.
        binding.playerView.useController =
            true

        binding.playerView
            .setControllerShowTimeoutMs(
                PLAYER_CONTROLLER_TIMEOUT_MS
            )

        binding.playerView
            .setControllerAutoShow(true)

        binding.playerView
            .setControllerHideOnTouch(true)

        // Each time the controller shows or hides, the title block and the two buttons follow it
        // through updateInformationVisibility.
        binding.playerView
            .setControllerVisibilityListener(
                PlayerView.ControllerVisibilityListener {
                    visibility ->

                    updateInformationVisibility(
                        visibility ==
                            View.VISIBLE
                    )
                }
            )

        // Runs after the view's queued work: the settings button is hidden again and the
        // controller is forced hidden, so playback opens with a clean screen until the user brings
        // the controller up.
        binding.playerView.post {
            settingsButton?.visibility =
                View.GONE

            binding.playerView.hideController()
            updateInformationVisibility(false)
        }

        Log.d(
            "IXRIVIK_CONTROLLER",
            "MOVIE/SERIES | " +
                    "auto-hide=" +
                    "${PLAYER_CONTROLLER_TIMEOUT_MS}ms"
        )
    }

    /**
     * The title block appears only while controls are visible and the title text is non-blank; the
     * tracks and screen-mode buttons follow controls visibility alone.
     */
    private fun updateInformationVisibility(
        controlsVisible: Boolean
    ) {
        val hasInformation =
            binding.tvPlayerContentTitle
                .text
                .toString()
                .isNotBlank()

        binding.playerContentInfo.visibility =
            if (
                controlsVisible &&
                hasInformation
            ) {
                View.VISIBLE
            } else {
                View.GONE
            }

        binding.btnTracks.visibility =
            if (controlsVisible) {
                View.VISIBLE
            } else {
                View.GONE
            }

        binding.btnScreenMode.visibility =
            if (controlsVisible) {
                View.VISIBLE
            } else {
                View.GONE
            }
    }

    /**
     * Flips the mode and updates the button text to name the mode the next press will switch to.
     */
    private fun toggleScreenExpansion() {
        isScreenExpanded =
            !isScreenExpanded

        binding.btnScreenMode.text =
            if (isScreenExpanded) {
                "NORMAL"
            } else {
                "EXPANDIR"
            }

        applyScreenExpansion()
    }

    /**
     * FILL stretches the video to the whole view and ignores its aspect ratio, while FIT keeps the
     * aspect ratio and leaves bars where the shapes differ.
     */
    private fun applyScreenExpansion() {
        binding.playerView.resizeMode =
            if (isScreenExpanded) {
                AspectRatioFrameLayout
                    .RESIZE_MODE_FILL
            } else {
                AspectRatioFrameLayout
                    .RESIZE_MODE_FIT
            }

        Log.d(
            "IXRIVIK_SCREEN_MODE",
            if (isScreenExpanded) {
                "EXPANDIR | " +
                        "RESIZE_MODE_FILL | " +
                        "sin zoom"
            } else {
                "NORMAL | " +
                        "RESIZE_MODE_FIT"
            }
        )
    }

    /**
     * Live always wins, even when the URL also contains "/movie/". Otherwise either the declared
     * type or the URL path is enough: contentType "" with a URL containing "/series/" returns
     * true. shouldTrackProgress looks at contentType only, so such a URL-detected item gets a
     * controller but no saved progress.
     */
    private fun shouldShowPlaybackController(): Boolean {
        if (isLiveContent()) {
            return false
        }

        val isMovie =
            contentType.equals(
                "MOVIE",
                ignoreCase = true
            ) ||
                streamUrl.contains(
                    "/movie/",
                    ignoreCase = true
                )

        val isSeries =
            contentType.equals(
                "SERIES",
                ignoreCase = true
            ) ||
                streamUrl.contains(
                    "/series/",
                    ignoreCase = true
                )

        return isMovie || isSeries
    }

    /**
     * After a playback error the player sits idle, so it has to be prepared again. Seeking to the
     * default position first makes a live stream rejoin at its current live point rather than
     * where it failed.
     */
    private fun restartLiveAtCurrentPoint() {
        val player =
            exoPlayer ?: return

        player.seekToDefaultPosition()
        player.prepare()
        player.playWhenReady = true

        Log.d(
            "LIVE_RECOVERY",
            "Canal reanudado en el punto actual " +
                    "de la transmisión"
        )
    }

    /**
     * Builds the only player the activity holds, for the given URL. The old player is released
     * without saving: channel switches are live and track no progress, and the other callers
     * either have no player yet or have already saved.
     */
    private fun initializePlayer(url: String) {
        Log.d(
            "PLAYER_URL",
            url
        )

        releasePlayer(
            saveProgressBeforeRelease = false
        )

        // A new stream starts with a full set of live recovery attempts.
        liveRecoveryAttempts = 0

        // EXTENSION_RENDERER_MODE_ON lets extension renderers, when present, be used alongside the
        // built-in ones of the same type.
        val renderersFactory =
            DefaultRenderersFactory(
                this
            ).setExtensionRendererMode(
                DefaultRenderersFactory
                    .EXTENSION_RENDERER_MODE_ON
            )

        val player =
            ExoPlayer.Builder(
                this,
                renderersFactory
            )
                .build()

        // Spanish audio is preferred from the start; restoreAutomaticSpanishAudio reapplies the
        // same preference later.
        player.trackSelectionParameters =
            player
                .trackSelectionParameters
                .buildUpon()
                .setPreferredAudioLanguage(
                    "es"
                )
                // Los subtítulos empiezan desactivados;
                // el usuario decide si desea activarlos.
                .setTrackTypeDisabled(
                    C.TRACK_TYPE_TEXT,
                    true
                )
                .build()

        Log.d(
            "IXRIVIK_AUDIO_SELECT",
            "Audio automático: preferir español"
        )

        // Every new stream starts in fit mode, and the button label is reset to match.
        isScreenExpanded = false

        binding.btnScreenMode.text =
            "EXPANDIR"

        binding.playerView.resizeMode =
            AspectRatioFrameLayout
                .RESIZE_MODE_FIT

        // Attaching the player to the view is what lets the controller and the video surface show
        // this stream.
        binding.playerView.player =
            player

        // Called here as well, so the labels follow the current channel when a live switch lands
        // in this method.
        configurePlayerContentInformation()

        player.addListener(
            object : Player.Listener {
                // Diagnostic only; it logs every track and selects nothing. Tracks are sorted by
                // sampleMimeType in this order: "video/", "audio/", then the subtitle list, then
                // anything else. A missing mime type is logged as "desconocido" and so lands in
                // the last branch.
                override fun onTracksChanged(
                    tracks: Tracks
                ) {
                    Log.d(
                        "IXRIVIK_AUDIO_DIAG",
                        "========== PISTAS DETECTADAS =========="
                    )

                    var videoCount = 0
                    var audioCount = 0
                    var subtitleCount = 0

                    tracks.groups.forEachIndexed {
                        groupIndex,
                        group ->

                        for (
                            trackIndex in
                            0 until group.length
                        ) {
                            val format =
                                group.getTrackFormat(
                                    trackIndex
                                )

                            val mimeType =
                                format.sampleMimeType
                                    ?: "desconocido"

                            val selected =
                                group.isTrackSelected(
                                    trackIndex
                                )

                            val supported =
                                group.isTrackSupported(
                                    trackIndex
                                )

                            when {
                                mimeType.startsWith(
                                    "video/"
                                ) -> {
                                    videoCount++

                                    Log.d(
                                        "IXRIVIK_AUDIO_DIAG",
                                        """
                                        VIDEO
                                        grupo=$groupIndex
                                        pista=$trackIndex
                                        mime=$mimeType
                                        codecs=${format.codecs}
                                        resolucion=${format.width}x${format.height}
                                        seleccionado=$selected
                                        soportado=$supported
                                        """.trimIndent()
                                    )
                                }

                                mimeType.startsWith(
                                    "audio/"
                                ) -> {
                                    audioCount++

                                    Log.d(
                                        "IXRIVIK_AUDIO_DIAG",
                                        """
                                        AUDIO
                                        grupo=$groupIndex
                                        pista=$trackIndex
                                        mime=$mimeType
                                        codecs=${format.codecs}
                                        canales=${format.channelCount}
                                        sampleRate=${format.sampleRate}
                                        idioma=${format.language}
                                        label=${format.label}
                                        seleccionado=$selected
                                        soportado=$supported
                                        """.trimIndent()
                                    )
                                }

                                isSubtitleMimeType(
                                    mimeType
                                ) -> {
                                    subtitleCount++

                                    Log.d(
                                        "IXRIVIK_AUDIO_DIAG",
                                        """
                                        SUBTITULO
                                        grupo=$groupIndex
                                        pista=$trackIndex
                                        mime=$mimeType
                                        idioma=${format.language}
                                        label=${format.label}
                                        seleccionado=$selected
                                        soportado=$supported
                                        """.trimIndent()
                                    )
                                }

                                else -> {
                                    Log.d(
                                        "IXRIVIK_AUDIO_DIAG",
                                        """
                                        OTRA PISTA
                                        grupo=$groupIndex
                                        pista=$trackIndex
                                        mime=$mimeType
                                        idioma=${format.language}
                                        label=${format.label}
                                        seleccionado=$selected
                                        soportado=$supported
                                        """.trimIndent()
                                    )
                                }
                            }
                        }
                    }

                    Log.d(
                        "IXRIVIK_AUDIO_DIAG",
                        "RESULTADO: " +
                                "video=$videoCount " +
                                "audio=$audioCount " +
                                "subtitulos=$subtitleCount"
                    )

                    Log.d(
                        "IXRIVIK_AUDIO_DIAG",
                        "========================================"
                    )
                }

                // Stops the save loop first, so progressRunnable does not fire against a failed
                // player while recovery or an error message is under way.
                override fun onPlayerError(
                    error: PlaybackException
                ) {
                    Log.e(
                        "PLAYER_ERROR",
                        "Error reproduciendo contenido",
                        error
                    )

                    stopProgressUpdates()

                    // A live stream with network is re-sought to the live edge instead of showing
                    // an error, up to MAX_LIVE_RECOVERY_ATTEMPTS times until it plays again; then
                    // the error is shown.
                    if (
                        isLiveContent() &&
                        networkMonitor
                            .isInternetAvailable() &&
                        liveRecoveryAttempts < MAX_LIVE_RECOVERY_ATTEMPTS
                    ) {
                        // Counted before the retry, so three failures in a row without reaching
                        // STATE_READY use up the budget.
                        liveRecoveryAttempts++

                        Log.w(
                            "LIVE_RECOVERY",
                            "La señal en vivo se perdió. " +
                                    "Saltando al punto actual."
                        )

                        restartLiveAtCurrentPoint()
                        return
                    }

                    // Saves before the error is shown; for live content, or with a blank
                    // contentKey, this does nothing.
                    saveCurrentProgress()

                    val hasInternet =
                        networkMonitor
                            .isInternetAvailable()

                    // A lost connection gets the retry panel; with network up, handlePlaybackError
                    // turns the error code into a message.
                    if (!hasInternet) {
                        showNoInternet()
                    } else {
                        handlePlaybackError(
                            error
                        )
                    }
                }

                // STATE_BUFFERING has no branch, so a running save loop keeps going while the
                // stream rebuffers.
                override fun onPlaybackStateChanged(
                    playbackState: Int
                ) {
                    when (playbackState) {
                        Player.STATE_READY -> {
                            // Reaching READY means playback recovered, so the live recovery budget
                            // starts over.
                            liveRecoveryAttempts = 0

                            // The network panel is cleared only when the connection is really up,
                            // so a READY state reached from buffered data does not hide a
                            // still-valid offline warning.
                            if (
                                networkMonitor
                                    .isInternetAvailable()
                            ) {
                                hideNetworkMessage()
                            }

                            startProgressUpdates()
                        }

                        Player.STATE_ENDED -> {
                            saveCurrentProgress()
                            stopProgressUpdates()
                        }

                        Player.STATE_IDLE -> {
                            stopProgressUpdates()
                        }
                    }
                }

                override fun onIsPlayingChanged(
                    isPlaying: Boolean
                ) {
                    // startProgressUpdates removes any pending run before posting, so repeated
                    // play events never stack extra save loops; a pause saves right away instead
                    // of waiting for the next five-second run.
                    if (isPlaying) {
                        startProgressUpdates()
                    } else {
                        saveCurrentProgress()
                    }
                }
            }
        )

        val mediaItem =
            MediaItem.Builder()
                .setUri(url)
                .build()

        player.setMediaItem(
            mediaItem
        )

        // Live streams start at their default live position. Tracked movies and series resume at
        // startPositionMs when it is positive. Untracked VOD, or a start position of 0, begins at
        // the start.
        when {
            isLiveContent() -> {
                player.seekToDefaultPosition()
            }

            shouldTrackProgress() -> {
                if (startPositionMs > 0L) {
                    player.seekTo(
                        startPositionMs
                    )

                    Log.d(
                        "CONTINUE_WATCHING",
                        "Reanudando en " +
                            "$startPositionMs ms"
                    )
                }
            }
        }

        // Playback starts as soon as enough media is buffered.
        player.prepare()
        player.playWhenReady = true

        // Stored only after the player is fully set up, so code that reads exoPlayer never sees a
        // half-built player.
        exoPlayer = player
    }


    /**
     * Only key-down events for live content are intercepted; movies, series and key-up events go
     * straight through to normal dispatch.
     */
    override fun dispatchKeyEvent(
        event: KeyEvent
    ): Boolean {

        if (
            isLiveContent() &&
            event.action == KeyEvent.ACTION_DOWN
        ) {
            val listVisible =
                liveChannelPanel?.visibility ==
                    View.VISIBLE

            // While the channel panel is open, Back closes it rather than leaving the activity.
            // Up, Down, Center and Enter fall through to the focused row, whose key listener moves
            // within the list and selects.
            if (listVisible) {

                when (event.keyCode) {

                    KeyEvent.KEYCODE_BACK -> {
                        hideLiveChannelPanel()
                        return true
                    }

                    KeyEvent.KEYCODE_DPAD_LEFT,
                    KeyEvent.KEYCODE_DPAD_RIGHT -> {
                        // Con el panel abierto se ignoran las flechas laterales.
                        return true
                    }

                    else -> {
                        return super.dispatchKeyEvent(
                            event
                        )
                    }
                }
            }

            // With the panel closed, Up and Down open the list, and Left and Right step one
            // channel back or forward. Any other key, Back included, gets the default handling.
            when (event.keyCode) {

                KeyEvent.KEYCODE_DPAD_UP,
                KeyEvent.KEYCODE_DPAD_DOWN -> {
                    showLiveChannelPanel()
                    return true
                }

                KeyEvent.KEYCODE_DPAD_LEFT -> {
                    changeLiveChannel(-1)
                    return true
                }

                KeyEvent.KEYCODE_DPAD_RIGHT -> {
                    changeLiveChannel(1)
                    return true
                }
            }
        }

        return super.dispatchKeyEvent(
            event
        )
    }

    /**
     * Builds the live-only UI in code and adds it to binding.root using ConstraintLayout
     * parameters. It creates a bottom info overlay showing category and channel name, and a
     * left-side panel with a "CANALES" title above a RecyclerView of channels. Both start hidden
     * except as shown at the end.
     */
    private fun configureLiveTvInterface() {
        if (!isLiveContent()) {
            return
        }

        val root =
            binding.root

        val context =
            this

        val overlay =
            LinearLayout(
                context
            ).apply {
                orientation =
                    LinearLayout.VERTICAL

                setPadding(
                    dp(22),
                    dp(12),
                    dp(22),
                    dp(12)
                )

                background =
                    GradientDrawable().apply {
                        cornerRadius =
                            dp(12)
                                .toFloat()

                        setColor(
                            Color.parseColor(
                                "#B3000000"
                            )
                        )
                    }

                // A higher elevation draws the overlay above sibling views such as the player; the
                // panel below uses a higher value still, so it draws above the overlay.
                elevation =
                    dp(24)
                        .toFloat()

                visibility =
                    View.GONE
            }

        liveOverlay =
            overlay

        val category =
            TextView(
                context
            ).apply {
                setTextColor(
                    Color.parseColor(
                        "#BFC7D5"
                    )
                )

                textSize =
                    14f

                setTypeface(
                    typeface,
                    android.graphics.Typeface.BOLD
                )
            }

        liveOverlayCategory =
            category

        val channel =
            TextView(
                context
            ).apply {
                setTextColor(
                    Color.WHITE
                )

                textSize =
                    23f

                setTypeface(
                    typeface,
                    android.graphics.Typeface.BOLD
                )

                maxLines =
                    1

                ellipsize =
                    TextUtils.TruncateAt.END
            }

        liveOverlayChannel =
            channel

        overlay.addView(
            category
        )

        overlay.addView(
            channel
        )

        // Width 0 with both start and end constrained makes the overlay span the parent width less
        // the 34dp margins, anchored 28dp above the bottom edge.
        root.addView(
            overlay,
            ConstraintLayout.LayoutParams(
                0,
                ConstraintLayout.LayoutParams.WRAP_CONTENT
            ).apply {
                startToStart =
                    ConstraintLayout.LayoutParams.PARENT_ID

                endToEnd =
                    ConstraintLayout.LayoutParams.PARENT_ID

                bottomToBottom =
                    ConstraintLayout.LayoutParams.PARENT_ID

                marginStart =
                    dp(34)

                marginEnd =
                    dp(34)

                bottomMargin =
                    dp(28)
            }
        )

        val panel =
            LinearLayout(
                context
            ).apply {
                orientation =
                    LinearLayout.VERTICAL

                setPadding(
                    dp(12),
                    dp(16),
                    dp(12),
                    dp(16)
                )

                background =
                    GradientDrawable().apply {
                        setColor(
                            Color.parseColor(
                                "#E6000000"
                            )
                        )
                    }

                elevation =
                    dp(30)
                        .toFloat()

                visibility =
                    View.GONE
            }

        liveChannelPanel =
            panel

        val titleView =
            TextView(
                context
            ).apply {
                text =
                    "CANALES"

                setTextColor(
                    Color.WHITE
                )

                textSize =
                    18f

                setTypeface(
                    typeface,
                    android.graphics.Typeface.BOLD
                )

                setPadding(
                    dp(8),
                    0,
                    dp(8),
                    dp(10)
                )
            }

        panel.addView(
            titleView
        )

        val recyclerView =
            RecyclerView(
                context
            ).apply {
                layoutManager =
                    LinearLayoutManager(
                        context
                    )

                overScrollMode =
                    View.OVER_SCROLL_NEVER
            }

        liveChannelList =
            recyclerView

        // The adapter is given the same name and category list objects this activity holds. A
        // tapped or confirmed row switches to that channel and then closes the panel.
        val adapter =
            FullScreenLiveChannelAdapter(
                names =
                    liveChannelNames,

                categories =
                    liveChannelCategories
            ) { selectedIndex ->
                selectLiveChannel(
                    selectedIndex
                )

                hideLiveChannelPanel()
            }

        liveChannelListAdapter =
            adapter

        recyclerView.adapter =
            adapter

        // Height 0 with weight 1 lets the list take all panel height left below the title.
        panel.addView(
            recyclerView,
            LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                0,
                1f
            )
        )

        // Height 0 with top and bottom constrained to the parent makes the 330dp-wide panel fill
        // the screen height along the start edge.
        root.addView(
            panel,
            ConstraintLayout.LayoutParams(
                dp(330),
                0
            ).apply {
                startToStart =
                    ConstraintLayout.LayoutParams.PARENT_ID

                topToTop =
                    ConstraintLayout.LayoutParams.PARENT_ID

                bottomToBottom =
                    ConstraintLayout.LayoutParams.PARENT_ID
            }
        )

        // Shows the channel name once when the live screen opens.
        showLiveChannelInformation()
    }

    /**
     * Shows the overlay and restarts its hide timer. The category falls back to "TV EN VIVO" when
     * the index is out of range or the entry is blank, so a -1 index still shows that default.
     */
    private fun showLiveChannelInformation() {
        if (
            !isLiveContent()
        ) {
            return
        }

        liveOverlayCategory
            ?.text =
            liveChannelCategories
                .getOrNull(
                    liveChannelIndex
                )
                ?.takeIf {
                    it.isNotBlank()
                }
                ?: "TV EN VIVO"

        liveOverlayChannel
            ?.text =
            channelName
                .takeIf {
                    it.isNotBlank()
                }
                ?: contentTitle

        liveOverlay
            ?.visibility =
            View.VISIBLE

        // The earlier pending hide is removed first, so every call gives the overlay a full 3.5
        // seconds from now instead of keeping an older, shorter deadline.
        liveUiHandler.removeCallbacks(
            hideLiveOverlayRunnable
        )

        liveUiHandler.postDelayed(
            hideLiveOverlayRunnable,
            LIVE_INFO_TIMEOUT_MS
        )
    }

    /**
     * Needs at least one channel that has both a URL and a name. An out-of-range index is resolved
     * from streamUrl: with index -1 and the current URL at position 4 in the list, the index
     * becomes 4; an unknown URL gives 0.
     */
    private fun showLiveChannelPanel() {
        val totalChannels =
            minOf(
                liveChannelUrls.size,
                liveChannelNames.size
            )

        if (totalChannels <= 0) {
            Toast.makeText(
                this,
                "No se recibió la lista de canales",
                Toast.LENGTH_SHORT
            ).show()

            return
        }

        if (
            liveChannelIndex < 0 ||
            liveChannelIndex >= totalChannels
        ) {
            liveChannelIndex =
                liveChannelUrls
                    .indexOf(
                        streamUrl
                    )
                    .takeIf {
                        it >= 0
                    }
                    ?: 0
        }

        liveUiHandler.removeCallbacks(
            hideLiveOverlayRunnable
        )

        liveOverlay
            ?.visibility =
            View.VISIBLE

        // This reposts the hide timer, but the panel becomes visible right after, and
        // hideLiveOverlayRunnable leaves the overlay up while the panel shows.
        showLiveChannelInformation()

        liveChannelPanel
            ?.visibility =
            View.VISIBLE

        // Marks the playing row before scrolling, so it is drawn highlighted when it comes into
        // view.
        liveChannelListAdapter
            ?.setCurrentChannel(
                liveChannelIndex
            )

        val recyclerView =
            liveChannelList
                ?: return

        recyclerView
            .scrollToPosition(
                liveChannelIndex
            )

        // Posted because the row's view holder may not exist until the scroll has been laid out;
        // if it still does not exist, the list itself takes focus.
        recyclerView.post {
            recyclerView
                .findViewHolderForAdapterPosition(
                    liveChannelIndex
                )
                ?.itemView
                ?.requestFocus()
                ?: recyclerView.requestFocus()
        }
    }

    /**
     * Once the panel is gone the overlay no longer stays up on its own, so
     * showLiveChannelInformation restarts the 3.5-second countdown.
     */
    private fun hideLiveChannelPanel() {
        liveChannelPanel
            ?.visibility =
            View.GONE

        showLiveChannelInformation()
    }

    /**
     * Switches to an exact channel chosen from the panel. Indexes outside the channel count are
     * ignored; otherwise the index, URL and both name fields are updated before initializePlayer,
     * which reads streamUrl through isLiveContent.
     */
    private fun selectLiveChannel(
        selectedIndex: Int
    ) {
        val totalChannels =
            minOf(
                liveChannelUrls.size,
                liveChannelNames.size
            )

        if (
            selectedIndex < 0 ||
            selectedIndex >= totalChannels
        ) {
            return
        }

        liveChannelIndex =
            selectedIndex

        streamUrl =
            liveChannelUrls[
                selectedIndex
            ]

        contentTitle =
            liveChannelNames[
                selectedIndex
            ]

        channelName =
            contentTitle

        liveChannelListAdapter
            ?.setCurrentChannel(
                selectedIndex
            )

        configurePlayerContentInformation()
        initializePlayer(
            streamUrl
        )

        showLiveChannelInformation()

        // The log shows a 1-based position, for example "Canal 3/10" for index 2.
        Log.d(
            "IXRIVIK_LIVE_SWITCH",
            "Canal ${selectedIndex + 1}/" +
                "$totalChannels | " +
                channelName
        )
    }

    /**
     * Steps one channel with wrap-around: a positive direction moves forward and any other value
     * moves back. With 10 channels, forward from index 9 gives 0, back from 0 gives 9, and back
     * from 4 gives 3.
     */
    private fun changeLiveChannel(
        direction: Int
    ) {
        val totalChannels =
            minOf(
                liveChannelUrls.size,
                liveChannelNames.size
            )

        if (totalChannels <= 0) {
            Toast.makeText(
                this,
                "No se recibió la lista de canales",
                Toast.LENGTH_SHORT
            ).show()

            return
        }

        if (
            liveChannelIndex < 0 ||
            liveChannelIndex >= totalChannels
        ) {
            liveChannelIndex =
                liveChannelUrls
                    .indexOf(
                        streamUrl
                    )
                    .takeIf {
                        it >= 0
                    }
                    ?: 0
        }

        liveChannelIndex =
            when {
                direction > 0 -> {
                    if (
                        liveChannelIndex <
                            totalChannels - 1
                    ) {
                        liveChannelIndex + 1
                    } else {
                        0
                    }
                }

                liveChannelIndex <= 0 -> {
                    totalChannels - 1
                }

                else -> {
                    liveChannelIndex - 1
                }
            }

        // The index is always in range here, because the wrap logic keeps it between 0 and
        // totalChannels - 1 and both lists have at least that many entries.
        streamUrl =
            liveChannelUrls[
                liveChannelIndex
            ]

        contentTitle =
            liveChannelNames[
                liveChannelIndex
            ]

        channelName =
            contentTitle

        configurePlayerContentInformation()

        initializePlayer(
            streamUrl
        )

        // Unlike selectLiveChannel, the list highlight is updated after the new player is built;
        // either order leaves the same row marked.
        liveChannelListAdapter
            ?.setCurrentChannel(
                liveChannelIndex
            )

        showLiveChannelInformation()

        Log.d(
            "IXRIVIK_LIVE_SWITCH",
            "Canal ${liveChannelIndex + 1}/" +
                "$totalChannels | " +
                channelName
        )
    }

    /**
     * Converts dp to pixels and truncates the result: at density 2.625, dp(22) is 57.75 and
     * returns 57.
     */
    private fun dp(
        value: Int
    ): Int {
        return (
            value *
            resources
                .displayMetrics
                .density
            )
            .toInt()
    }

    /**
     * Used only by the diagnostic log, after the video and audio checks, to count subtitle tracks.
     * Any "text/" type counts, along with the listed application types, all compared
     * case-insensitively.
     */
    private fun isSubtitleMimeType(
        mimeType: String
    ): Boolean {
        return mimeType.startsWith(
            "text/",
            ignoreCase = true
        ) ||
            mimeType.equals(
                "application/x-subrip",
                ignoreCase = true
            ) ||
            mimeType.equals(
                "application/x-quicktime-tx3g",
                ignoreCase = true
            ) ||
            mimeType.equals(
                "application/cea-608",
                ignoreCase = true
            ) ||
            mimeType.equals(
                "application/cea-708",
                ignoreCase = true
            ) ||
            mimeType.equals(
                "application/x-mp4-cea-608",
                ignoreCase = true
            ) ||
            mimeType.equals(
                "application/dvbsubs",
                ignoreCase = true
            ) ||
            mimeType.equals(
                "application/ttml+xml",
                ignoreCase = true
            ) ||
            mimeType.equals(
                "application/x-mp4-vtt",
                ignoreCase = true
            ) ||
            mimeType.equals(
                "application/pgs",
                ignoreCase = true
            )
    }

    /**
     * The dialog's ListView exists only once the dialog is shown, so all styling and focus setup
     * runs in the show listener. This lets D-pad users start on the current choice and see which
     * row has focus.
     */
    private fun prepareTrackDialogForTv(
        dialog: AlertDialog,
        initialPosition: Int = 0
    ) {
        dialog.setOnShowListener {
            val listView =
                dialog.listView ?: return@setOnShowListener

            listView.isFocusable =
                true

            listView.isFocusableInTouchMode =
                true

            // A StateListDrawable uses the first state set that matches, so the empty state set,
            // which matches everything, has to be added last or it would hide the focused and
            // pressed looks.
            val selector =
                StateListDrawable()

            selector.addState(
                intArrayOf(
                    android.R.attr
                        .state_focused
                ),
                GradientDrawable()
                    .apply {
                        cornerRadius =
                            dp(8)
                                .toFloat()

                        setColor(
                            Color.parseColor(
                                "#7C3AED"
                            )
                        )

                        setStroke(
                            dp(2),
                            Color.parseColor(
                                "#4D8CFF"
                            )
                        )
                    }
            )

            selector.addState(
                intArrayOf(
                    android.R.attr
                        .state_pressed
                ),
                GradientDrawable()
                    .apply {
                        cornerRadius =
                            dp(8)
                                .toFloat()

                        setColor(
                            Color.parseColor(
                                "#6D28D9"
                            )
                        )

                        setStroke(
                            dp(2),
                            Color.parseColor(
                                "#4D8CFF"
                            )
                        )
                    }
            )

            selector.addState(
                intArrayOf(),
                ColorDrawable(
                    Color.TRANSPARENT
                )
            )

            listView.selector =
                selector

            listView.setDrawSelectorOnTop(
                false
            )

            // Waits for the list to be populated, then clamps the wanted row to the list: a
            // position of 5 in a 3-item list becomes 2, and an empty list gives 0.
            listView.post {
                val selected =
                    initialPosition.coerceIn(
                        0,
                        (
                            listView.count - 1
                        ).coerceAtLeast(0)
                    )

                listView.setSelection(
                    selected
                )

                listView.requestFocus()

                // The selection is applied once more on the next pass of the message loop, after
                // focus has moved to the list.
                listView.post {
                    listView.setSelection(
                        selected
                    )
                }
            }
        }
    }

    /**
     * Opens a two-item menu whose positions map directly to the handlers: 0 opens the audio list
     * and 1 opens the subtitle list. It needs a player that already reports tracks.
     */
    private fun showTrackSelector() {
        val player =
            exoPlayer ?: return

        val tracks =
            player.currentTracks

        if (tracks.groups.isEmpty()) {
            Toast.makeText(
                this,
                "Todavía no hay pistas disponibles.",
                Toast.LENGTH_SHORT
            ).show()

            return
        }

        val dialog =
            AlertDialog.Builder(
                this
            )
                .setTitle(
                    "Audio y subtítulos"
                )
                .setItems(
                    arrayOf(
                        "Audio",
                        "Subtítulos"
                    )
                ) { _, which ->
                    when (which) {
                        0 -> {
                            showAudioTrackSelector()
                        }

                        1 -> {
                            showSubtitleTrackSelector()
                        }
                    }
                }
                .setNegativeButton(
                    "Cancelar",
                    null
                )
                .create()

        prepareTrackDialogForTv(
            dialog,
            initialPosition = 0
        )

        dialog.show()
    }

    /**
     * Lists every supported track in audio groups. Row 0 is the automatic Spanish choice, so track
     * options sit one position later in the dialog. A label joins the non-blank parts: language
     * "es", mime "audio/eac3" and 6 channels give "Español · E-AC-3 · 5.1".
     */
    private fun showAudioTrackSelector() {
        val player =
            exoPlayer ?: return

        val audioOptions =
            mutableListOf<TrackOption>()

        player.currentTracks
            .groups
            .forEach { group ->
                if (
                    group.type !=
                    C.TRACK_TYPE_AUDIO
                ) {
                    return@forEach
                }

                for (
                    trackIndex in
                    0 until group.length
                ) {
                    if (
                        !group.isTrackSupported(
                            trackIndex
                        )
                    ) {
                        continue
                    }

                    val format =
                        group.getTrackFormat(
                            trackIndex
                        )

                    val language =
                        languageDisplayName(
                            format.language
                        )

                    val codec =
                        audioCodecDisplayName(
                            format.sampleMimeType
                        )

                    // Channel counts without a common name become "N canales". Zero or an unset
                    // count gives an empty part, which the blank filter below drops.
                    val channels =
                        when (
                            format.channelCount
                        ) {
                            1 -> "Mono"
                            2 -> "Estéreo"
                            6 -> "5.1"
                            8 -> "7.1"
                            else -> {
                                if (
                                    format.channelCount > 0
                                ) {
                                    "${format.channelCount} canales"
                                } else {
                                    ""
                                }
                            }
                        }

                    val title =
                        listOf(
                            language,
                            codec,
                            channels
                        )
                            .filter {
                                it.isNotBlank()
                            }
                            .joinToString(
                                " · "
                            )

                    audioOptions.add(
                        TrackOption(
                            group = group,
                            trackIndex =
                                trackIndex,
                            title =
                                title
                        )
                    )
                }
            }

        if (audioOptions.isEmpty()) {
            Toast.makeText(
                this,
                "No hay pistas de audio disponibles.",
                Toast.LENGTH_SHORT
            ).show()

            return
        }

        val labels =
            mutableListOf<CharSequence>()

        labels.add(
            "Automático · " +
                "Preferir español"
        )

        labels.addAll(
            audioOptions.map {
                it.title
            }
        )

        // Points the dialog at the track playing now, shifted by one for the automatic row; when
        // no listed track is selected it points at row 0.
        val selectedIndex =
            audioOptions.indexOfFirst {
                it.group
                    .isTrackSelected(
                        it.trackIndex
                    )
            }

        val initialSelection =
            if (selectedIndex >= 0) {
                selectedIndex + 1
            } else {
                0
            }

        val dialog =
            AlertDialog.Builder(
                this
            )
                .setTitle(
                    "Audio"
                )
                .setItems(
                    labels.toTypedArray()
                ) { _, which ->
                    if (which == 0) {
                        restoreAutomaticSpanishAudio()
                    } else {
                        selectAudioTrack(
                            audioOptions[
                                which - 1
                            ]
                        )
                    }
                }
                .setNegativeButton(
                    "Cancelar",
                    null
                )
                .create()

        prepareTrackDialogForTv(
            dialog,
            initialSelection
        )

        dialog.show()
    }

    /**
     * Drops any manual audio choice and sets Spanish as the preferred language again, so the
     * player picks its audio track by preference once more.
     */
    private fun restoreAutomaticSpanishAudio() {
        val player =
            exoPlayer ?: return

        player.trackSelectionParameters =
            player
                .trackSelectionParameters
                .buildUpon()
                .clearOverridesOfType(
                    C.TRACK_TYPE_AUDIO
                )
                .setPreferredAudioLanguage(
                    "es"
                )
                .build()

        Toast.makeText(
            this,
            "Audio automático: español preferido",
            Toast.LENGTH_SHORT
        ).show()

        Log.d(
            "IXRIVIK_TRACK_SELECT",
            "Audio automático: " +
                "español preferido"
        )
    }

    /**
     * Removes earlier audio overrides and adds one that pins the chosen track by its group and its
     * index within that group.
     */
    private fun selectAudioTrack(
        option: TrackOption
    ) {
        val player =
            exoPlayer ?: return

        val override =
            TrackSelectionOverride(
                option.group
                    .mediaTrackGroup,
                option.trackIndex
            )

        player.trackSelectionParameters =
            player
                .trackSelectionParameters
                .buildUpon()
                .clearOverridesOfType(
                    C.TRACK_TYPE_AUDIO
                )
                .setOverrideForType(
                    override
                )
                .build()

        Toast.makeText(
            this,
            "Audio: ${option.title}",
            Toast.LENGTH_SHORT
        ).show()

        Log.d(
            "IXRIVIK_TRACK_SELECT",
            "Audio seleccionado: " +
                option.title
        )
    }

    /**
     * Works like the audio list, but with no empty-list check: when no subtitle tracks exist the
     * dialog offers only "Desactivados". Row 0 disables subtitles and the other rows sit one
     * position later.
     */
    private fun showSubtitleTrackSelector() {
        val player =
            exoPlayer ?: return

        val subtitleOptions =
            mutableListOf<TrackOption>()

        player.currentTracks
            .groups
            .forEach { group ->
                if (
                    group.type !=
                    C.TRACK_TYPE_TEXT
                ) {
                    return@forEach
                }

                for (
                    trackIndex in
                    0 until group.length
                ) {
                    if (
                        !group.isTrackSupported(
                            trackIndex
                        )
                    ) {
                        continue
                    }

                    val format =
                        group.getTrackFormat(
                            trackIndex
                        )

                    val language =
                        languageDisplayName(
                            format.language
                        )

                    val label =
                        format.label
                            ?.takeIf {
                                it.isNotBlank()
                            }
                            .orEmpty()

                    val type =
                        subtitleTypeDisplayName(
                            format.sampleMimeType
                        )

                    // Duplicate parts are dropped before joining. Language "en", label "English"
                    // and SRT give "Inglés · English · SRT", while a label of "Inglés" collapses
                    // to "Inglés · SRT".
                    val title =
                        listOf(
                            language,
                            label,
                            type
                        )
                            .filter {
                                it.isNotBlank()
                            }
                            .distinct()
                            .joinToString(
                                " · "
                            )
                            .ifBlank {
                                "Subtítulo"
                            }

                    subtitleOptions.add(
                        TrackOption(
                            group = group,
                            trackIndex =
                                trackIndex,
                            title =
                                title
                        )
                    )
                }
            }

        val labels =
            mutableListOf<CharSequence>()

        labels.add(
            "Desactivados"
        )

        labels.addAll(
            subtitleOptions.map {
                it.title
            }
        )

        val selectedIndex =
            subtitleOptions.indexOfFirst {
                it.group
                    .isTrackSelected(
                        it.trackIndex
                    )
            }

        val initialSelection =
            if (selectedIndex >= 0) {
                selectedIndex + 1
            } else {
                0
            }

        val dialog =
            AlertDialog.Builder(
                this
            )
                .setTitle(
                    "Subtítulos"
                )
                .setItems(
                    labels.toTypedArray()
                ) { _, which ->
                    if (which == 0) {
                        disableSubtitles()
                    } else {
                        selectSubtitleTrack(
                            subtitleOptions[
                                which - 1
                            ]
                        )
                    }
                }
                .setNegativeButton(
                    "Cancelar",
                    null
                )
                .create()

        prepareTrackDialogForTv(
            dialog,
            initialSelection
        )

        dialog.show()
    }

    /**
     * Clears any chosen subtitle track and disables the text type, returning to the state the
     * player starts in.
     */
    private fun disableSubtitles() {
        val player =
            exoPlayer ?: return

        player.trackSelectionParameters =
            player
                .trackSelectionParameters
                .buildUpon()
                .clearOverridesOfType(
                    C.TRACK_TYPE_TEXT
                )
                .setTrackTypeDisabled(
                    C.TRACK_TYPE_TEXT,
                    true
                )
                .build()

        Toast.makeText(
            this,
            "Subtítulos desactivados",
            Toast.LENGTH_SHORT
        ).show()

        Log.d(
            "IXRIVIK_TRACK_SELECT",
            "Subtítulos desactivados"
        )
    }

    /**
     * Re-enables the text type, which player creation and disableSubtitles both turn off, so the
     * new override can take effect. Older text overrides are cleared first.
     */
    private fun selectSubtitleTrack(
        option: TrackOption
    ) {
        val player =
            exoPlayer ?: return

        val override =
            TrackSelectionOverride(
                option.group
                    .mediaTrackGroup,
                option.trackIndex
            )

        player.trackSelectionParameters =
            player
                .trackSelectionParameters
                .buildUpon()
                .setTrackTypeDisabled(
                    C.TRACK_TYPE_TEXT,
                    false
                )
                .clearOverridesOfType(
                    C.TRACK_TYPE_TEXT
                )
                .setOverrideForType(
                    override
                )
                .build()

        Toast.makeText(
            this,
            "Subtítulos: ${option.title}",
            Toast.LENGTH_SHORT
        ).show()

        Log.d(
            "IXRIVIK_TRACK_SELECT",
            "Subtítulo seleccionado: " +
                option.title
        )
    }

    /**
     * Turns a track's language code into a Spanish name with a capital first letter. A null or
     * blank code, or "und", gives a fixed placeholder. Underscores become hyphens for
     * Locale.forLanguageTag: "pt_BR" becomes "pt-BR", which gives "portugués" and then
     * "Portugués".
     */
    private fun languageDisplayName(
        languageCode: String?
    ): String {
        if (
            languageCode.isNullOrBlank() ||
            languageCode.equals(
                "und",
                ignoreCase = true
            )
        ) {
            return "Idioma no especificado"
        }

        val normalizedCode =
            languageCode.replace(
                '_',
                '-'
            )

        val locale =
            Locale.forLanguageTag(
                normalizedCode
            )

        val displayName =
            locale.getDisplayLanguage(
                Locale("es")
            )

        // When the locale has no display name, the upper-cased original code is shown instead.
        return displayName
            .ifBlank {
                languageCode.uppercase(
                    Locale.ROOT
                )
            }
            .replaceFirstChar {
                if (it.isLowerCase()) {
                    it.titlecase(
                        Locale("es")
                    )
                } else {
                    it.toString()
                }
            }
    }

    /**
     * Known audio mime types get familiar names; both E-AC-3 variants share one label. Any other
     * type shows the part after the slash in upper case, so "audio/opus" gives "OPUS". A null type
     * gives an empty string, which the caller filters out.
     */
    private fun audioCodecDisplayName(
        mimeType: String?
    ): String {
        return when (
            mimeType?.lowercase(
                Locale.ROOT
            )
        ) {
            "audio/ac3" -> "AC-3"
            "audio/eac3" -> "E-AC-3"
            "audio/eac3-joc" -> "E-AC-3"
            "audio/mp4a-latm" -> "AAC"
            "audio/mpeg" -> "MP3"
            "audio/mpeg-l2" -> "MPEG-L2"
            else -> {
                mimeType
                    ?.substringAfter(
                        "/"
                    )
                    ?.uppercase(
                        Locale.ROOT
                    )
                    .orEmpty()
            }
        }
    }

    /**
     * Maps subtitle mime types to short format names, compared in lower case; a null or unlisted
     * type gives the generic "Subtítulo".
     */
    private fun subtitleTypeDisplayName(
        mimeType: String?
    ): String {
        val normalized =
            mimeType
                ?.lowercase(
                    Locale.ROOT
                )
                ?: return "Subtítulo"

        return when (normalized) {
            "text/vtt",
            "application/x-mp4-vtt" ->
                "WebVTT"

            "application/x-subrip" ->
                "SRT"

            "application/dvbsubs" ->
                "DVB"

            "application/pgs" ->
                "PGS"

            "application/cea-608",
            "application/x-mp4-cea-608" ->
                "CEA-608"

            "application/cea-708" ->
                "CEA-708"

            "application/x-quicktime-tx3g" ->
                "TX3G"

            "application/ttml+xml" ->
                "TTML"

            else ->
                "Subtítulo"
        }
    }

    /**
     * Writes one continue-watching entry for the current movie or series; live or untracked
     * content returns at once. The position is clamped to zero or more, and an unknown or
     * non-positive duration is stored as 0.
     */
    private fun saveCurrentProgress() {
        if (!shouldTrackProgress()) {
            return
        }

        val player =
            exoPlayer ?: return

        val position =
            player.currentPosition
                .coerceAtLeast(0L)

        val duration =
            player.duration
                .takeIf {
                    it != C.TIME_UNSET &&
                        it > 0L
                } ?: 0L

        // Early positions do not start a new entry but do update one that exists. At 4 s with no
        // stored entry nothing is written; at 4 s with an entry, that entry is overwritten with 4
        // s.
        if (
            position <
            MINIMUM_PROGRESS_TO_SAVE_MS
        ) {
            val existingItem =
                continueWatchingManager
                    .getItem(
                        contentKey
                    )

            if (existingItem == null) {
                return
            }
        }

        // Uses the same title order as configurePlayerContentInformation, so the saved entry
        // carries the title shown on screen.
        val itemTitle =
            if (
                contentType.equals(
                    "SERIES",
                    ignoreCase = true
                )
            ) {
                seriesTitle
                    .takeIf {
                        it.isNotBlank()
                    } ?: contentTitle
                    .takeIf {
                        it.isNotBlank()
                    } ?: channelName
            } else {
                channelName
                    .takeIf {
                        it.isNotBlank()
                    } ?: contentTitle
            }

        val item =
            ContinueItem(
                contentKey =
                    contentKey,

                contentType =
                    contentType,

                title =
                    itemTitle,

                posterUrl =
                    posterUrl,

                backdropUrl =
                    backdropUrl,

                streamUrl =
                    streamUrl,

                positionMs =
                    position,

                durationMs =
                    duration,

                movieId =
                    movieId,

                seriesId =
                    seriesId,

                episodeId =
                    episodeId,

                episodeNumber =
                    episodeNumber,

                seasonNumber =
                    seasonNumber,

                episodeTitle =
                    episodeTitle,

                updatedAt =
                    System
                        .currentTimeMillis()
            )

        continueWatchingManager
            .saveItem(
                item
            )

        // Keeps the resume point current, so a player rebuilt later for this content, for example
        // by retryPlayback after a release, starts from this position.
        startPositionMs = position

        Log.d(
            "CONTINUE_WATCHING",
            "Progreso guardado: " +
                "${item.title} · " +
                "${item.positionMs}/" +
                "${item.durationMs} ms"
        )
    }

    /**
     * Tracking needs both a content key and a declared MOVIE or SERIES type; unlike the controller
     * check, the URL path plays no part.
     */
    private fun shouldTrackProgress(): Boolean {
        if (contentKey.isBlank()) {
            return false
        }

        return contentType.equals(
            "MOVIE",
            ignoreCase = true
        ) ||
            contentType.equals(
                "SERIES",
                ignoreCase = true
            )
    }

    /**
     * Checked again on every call, because streamUrl changes when the live channel changes.
     */
    private fun isLiveContent(): Boolean {
        return contentType.equals(
            "LIVE",
            ignoreCase = true
        ) ||
            streamUrl.contains(
                "/live/",
                ignoreCase = true
            )
    }

    /**
     * Removing before posting keeps a single save chain, however many times play or ready events
     * arrive; the first save comes five seconds later.
     */
    private fun startProgressUpdates() {
        if (!shouldTrackProgress()) {
            return
        }

        progressHandler.removeCallbacks(
            progressRunnable
        )

        progressHandler.postDelayed(
            progressRunnable,
            PROGRESS_SAVE_INTERVAL_MS
        )
    }

    private fun stopProgressUpdates() {
        progressHandler.removeCallbacks(
            progressRunnable
        )
    }

    /**
     * Wrapped in runOnUiThread because it touches the player and views. Progress is saved before
     * the pause, so the stored position is the one at the moment the connection dropped.
     */
    override fun onInternetLost() {
        runOnUiThread {
            internetWasLost = true

            saveCurrentProgress()
            stopProgressUpdates()

            exoPlayer?.pause()

            showNoInternet()
        }
    }

    override fun onInternetAvailable() {
        runOnUiThread {
            // Only a connection that was seen as lost leads to a retry; other availability
            // callbacks are ignored.
            if (!internetWasLost) {
                return@runOnUiThread
            }

            Toast.makeText(
                this,
                "Conexión restablecida",
                Toast.LENGTH_SHORT
            ).show()

            retryPlayback()
        }
    }

    /**
     * Shared by the retry button and by onInternetAvailable. Without network it only shows the
     * panel again and keeps internetWasLost set.
     */
    private fun retryPlayback() {
        if (
            !networkMonitor
                .isInternetAvailable()
        ) {
            showNoInternet()

            return
        }

        internetWasLost = false

        hideNetworkMessage()

        // A live player with an existing instance rejoins the live point instead of resuming where
        // it stopped.
        if (isLiveContent() && exoPlayer != null) {
            restartLiveAtCurrentPoint()
            return
        }

        val player =
            exoPlayer

        // With no player one is built from scratch; an existing one, possibly idle after an error,
        // is prepared again and set to play.
        if (player == null) {
            initializePlayer(
                streamUrl
            )
        } else {
            player.prepare()
            player.playWhenReady = true
        }

        startProgressUpdates()
    }

    /**
     * Focus goes to the retry button, so a D-pad user can press it at once.
     */
    private fun showNoInternet() {
        binding.networkErrorContainer
            .visibility =
            View.VISIBLE

        binding.btnRetryConnection
            .requestFocus()
    }

    /**
     * Used for errors that are not about connectivity, so the network panel is hidden first to
     * avoid showing two different messages.
     */
    private fun showPlaybackMessage(
        message: String
    ) {
        binding.networkErrorContainer
            .visibility =
            View.GONE

        Toast.makeText(
            this,
            message,
            Toast.LENGTH_LONG
        ).show()
    }

    /**
     * Maps groups of Media3 error codes to user messages: network failures, bad HTTP responses, a
     * missing file and decoder problems. Any other code gets a generic message.
     */
    private fun handlePlaybackError(
        error: PlaybackException
    ) {
        val userMessage =
            when (error.errorCode) {

                PlaybackException
                    .ERROR_CODE_IO_NETWORK_CONNECTION_FAILED,

                PlaybackException
                    .ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT ->
                    "No hay conexión a Internet."

                PlaybackException
                    .ERROR_CODE_IO_BAD_HTTP_STATUS,

                PlaybackException
                    .ERROR_CODE_IO_INVALID_HTTP_CONTENT_TYPE ->
                    "El servidor respondió con un error."

                PlaybackException
                    .ERROR_CODE_IO_FILE_NOT_FOUND ->
                    "El contenido ya no está disponible."

                PlaybackException
                    .ERROR_CODE_DECODER_INIT_FAILED,

                PlaybackException
                    .ERROR_CODE_DECODER_QUERY_FAILED,

                PlaybackException
                    .ERROR_CODE_DECODING_FAILED,

                PlaybackException
                    .ERROR_CODE_DECODING_FORMAT_EXCEEDS_CAPABILITIES ->
                    "Este dispositivo no es compatible " +
                        "con este contenido."

                else ->
                    "No fue posible reproducir este contenido."
            }

        showPlaybackMessage(
            userMessage
        )

        Log.e(
            "PLAYER_ERROR",
            "Código ${error.errorCode}: " +
                userMessage,
            error
        )
    }

    private fun hideNetworkMessage() {
        binding.networkErrorContainer
            .visibility =
            View.GONE
    }

    /**
     * The player may have been released or never created, as when onCreate found no network; it is
     * rebuilt here when possible. A live channel paused by onStop plays again, since it has no
     * controller to resume it.
     */
    override fun onStart() {
        super.onStart()

        // The monitor is stopped in onStop and started again here, so connectivity callbacks
        // arrive only while the activity is visible.
        networkMonitor.start()

        if (
            networkMonitor
                .isInternetAvailable() &&
            exoPlayer == null &&
            streamUrl.isNotBlank()
        ) {
            initializePlayer(
                streamUrl
            )
        } else if (isLiveContent()) {
            exoPlayer?.play()
        }

        // Restarts the save loop that onStop removed; it does nothing for untracked content.
        startProgressUpdates()
    }

    /**
     * Saves before pausing and before the monitor stops. The player is only paused, not released,
     * so on return onStart finds it still there, and a movie or series stays paused until the user
     * resumes it.
     */
    override fun onStop() {
        saveCurrentProgress()
        stopProgressUpdates()

        networkMonitor.stop()

        exoPlayer?.pause()

        super.onStop()
    }

    override fun onDestroy() {
        // Saves here, since the releasePlayer call below is told not to.
        saveCurrentProgress()
        stopProgressUpdates()
        // Clears every pending runnable on both handlers, so neither the save loop nor the overlay
        // hide can run after the activity is gone.
        progressHandler
            .removeCallbacksAndMessages(
                null
            )

        liveUiHandler
            .removeCallbacksAndMessages(
                null
            )

        releasePlayer(
            saveProgressBeforeRelease = false
        )

        super.onDestroy()
    }

    /**
     * Detaches the player from the view before releasing it. Saving is the default, but both
     * callers here pass false.
     */
    private fun releasePlayer(
        saveProgressBeforeRelease: Boolean = true
    ) {
        if (saveProgressBeforeRelease) {
            saveCurrentProgress()
        }

        binding.playerView.player = null

        exoPlayer?.release()

        exoPlayer = null
    }

    /**
     * One choosable track: the group and the track's index within it together build the
     * TrackSelectionOverride, and the title is shown in the dialog and in the confirmation toast.
     */
    private data class TrackOption(
        val group: Tracks.Group,
        val trackIndex: Int,
        val title: String
    )



    /**
     * Backs the live channel list. Row count comes from names, categories are read per position
     * when present, and onSelected receives the adapter position of the chosen row.
     */
    private class FullScreenLiveChannelAdapter(
        private val names: List<String>,
        private val categories: List<String>,
        private val onSelected: (Int) -> Unit
    ) : RecyclerView.Adapter<FullScreenLiveChannelAdapter.ViewHolder>() {

        class ViewHolder(
            val root: LinearLayout,
            val title: TextView,
            val category: TextView
        ) : RecyclerView.ViewHolder(root)

        /**
         * The row marked as currently playing, or -1 for none; setCurrentChannel updates it.
         */
        private var currentChannelIndex = -1

        /**
         * Rows are built in code at a fixed 64dp height, with a bold single-line name above a
         * small category line. Each row is focusable and clickable so the D-pad can move through
         * the list.
         */
        override fun onCreateViewHolder(
            parent: ViewGroup,
            viewType: Int
        ): ViewHolder {

            val context =
                parent.context

            val root =
                LinearLayout(context).apply {
                    layoutParams =
                        RecyclerView.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            dp(context, 64)
                        )

                    orientation =
                        LinearLayout.VERTICAL

                    gravity =
                        Gravity.CENTER_VERTICAL

                    setPadding(
                        dp(context, 12),
                        dp(context, 6),
                        dp(context, 12),
                        dp(context, 6)
                    )

                    isFocusable =
                        true

                    isClickable =
                        true
                }

            val title =
                TextView(context).apply {
                    setTextColor(
                        Color.WHITE
                    )

                    textSize =
                        16f

                    setTypeface(
                        typeface,
                        android.graphics.Typeface.BOLD
                    )

                    maxLines =
                        1

                    ellipsize =
                        TextUtils.TruncateAt.END
                }

            val category =
                TextView(context).apply {
                    setTextColor(
                        Color.parseColor(
                            "#BFC7D5"
                        )
                    )

                    textSize =
                        11f

                    maxLines =
                        1

                    ellipsize =
                        TextUtils.TruncateAt.END
                }

            root.addView(title)
            root.addView(category)

            return ViewHolder(
                root = root,
                title = title,
                category = category
            )
        }

        /**
         * Binds the texts, paints the row background and wires three listeners. The focus listener
         * repaints the row as focus moves, a click selects the row, and a key listener handles Up,
         * Down and select.
         */
        override fun onBindViewHolder(
            holder: ViewHolder,
            position: Int
        ) {
            holder.title.text =
                names[position]

            holder.category.text =
                categories.getOrNull(
                    position
                ).orEmpty()

            updateBackground(
                view = holder.root,
                selected = position == currentChannelIndex,
                focused = holder.root.hasFocus()
            )

            holder.root.setOnFocusChangeListener { view, hasFocus ->
                updateBackground(
                    view = view,
                    selected = position == currentChannelIndex,
                    focused = hasFocus
                )
            }

            // Reads bindingAdapterPosition at click time rather than the bound position, so the
            // row reports where it sits now.
            holder.root.setOnClickListener {
                onSelected(holder.bindingAdapterPosition)
            }

            // Only key-down events are handled, and only for rows still attached to the adapter.
            // Returning true consumes the key, so the default focus search does not move focus a
            // second time.
            holder.root.setOnKeyListener { _, keyCode, event ->
                if (event.action != KeyEvent.ACTION_DOWN) {
                    return@setOnKeyListener false
                }

                val currentPosition =
                    holder.bindingAdapterPosition

                if (
                    currentPosition == RecyclerView.NO_POSITION ||
                    itemCount == 0
                ) {
                    return@setOnKeyListener false
                }

                when (keyCode) {

                    KeyEvent.KEYCODE_DPAD_UP -> {
                        // Moving past either end wraps around: with 10 rows, Up from row 0 focuses
                        // row 9 and Down from row 9 focuses row 0.
                        val previous =
                            if (currentPosition <= 0) {
                                itemCount - 1
                            } else {
                                currentPosition - 1
                            }

                        focusPosition(
                            source = holder.root,
                            position = previous
                        )

                        true
                    }

                    KeyEvent.KEYCODE_DPAD_DOWN -> {
                        val next =
                            if (currentPosition >= itemCount - 1) {
                                0
                            } else {
                                currentPosition + 1
                            }

                        focusPosition(
                            source = holder.root,
                            position = next
                        )

                        true
                    }

                    KeyEvent.KEYCODE_DPAD_CENTER,
                    KeyEvent.KEYCODE_ENTER -> {
                        onSelected(currentPosition)
                        true
                    }

                    else ->
                        false
                }
            }
        }

        override fun getItemCount(): Int =
            names.size

        /**
         * Only the previous and new rows are rebound, and only when they are in range, so a
         * starting value of -1 triggers nothing for the old row.
         */
        fun setCurrentChannel(
            index: Int
        ) {
            val previous =
                currentChannelIndex

            currentChannelIndex =
                index

            if (previous in 0 until itemCount) {
                notifyItemChanged(previous)
            }

            if (index in 0 until itemCount) {
                notifyItemChanged(index)
            }
        }

        /**
         * Scrolls the target row into view first; the focus request is posted because a row that
         * was off-screen has no view holder until after the next layout.
         */
        private fun focusPosition(
            source: View,
            position: Int
        ) {
            val recyclerView =
                source.parent as? RecyclerView
                    ?: return

            recyclerView.scrollToPosition(
                position
            )

            recyclerView.post {
                recyclerView
                    .findViewHolderForAdapterPosition(
                        position
                    )
                    ?.itemView
                    ?.requestFocus()
            }
        }

        /**
         * A new rounded background is set on each call. Focus takes priority over being the
         * playing channel, and only a focused row gets the outline stroke.
         */
        private fun updateBackground(
            view: View,
            selected: Boolean,
            focused: Boolean
        ) {
            view.background =
                GradientDrawable().apply {

                    cornerRadius =
                        dp(view.context, 9)
                            .toFloat()

                    setColor(
                        when {
                            focused -> {
                                Color.parseColor(
                                    "#7C3AED"
                                )
                            }

                            selected -> {
                                Color.parseColor(
                                    "#6D28D9"
                                )
                            }

                            else -> {
                                Color.TRANSPARENT
                            }
                        }
                    )

                    if (focused) {
                        setStroke(
                            dp(
                                view.context,
                                2
                            ),
                            Color.parseColor(
                                "#4D8CFF"
                            )
                        )
                    }
                }
        }

        companion object {

            /**
             * Kept in the companion because the adapter is a nested, non-inner class with no
             * access to the activity's dp; it takes a Context instead and truncates the same way.
             */
            private fun dp(
                context: Context,
                value: Int
            ): Int {
                return (
                    value *
                    context.resources
                        .displayMetrics
                        .density
                    )
                    .toInt()
            }
        }
    }

}
