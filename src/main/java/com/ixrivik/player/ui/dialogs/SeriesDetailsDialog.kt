/*
 * Shows one series in a title-less dialog and lets a TV remote user pick a season and then an
 * episode. newInstance puts the series, credentials and server address into the arguments, and
 * onCreate reads them back. onViewCreated fills the header text, then starts a background fetch
 * whose grouped result is stored in episodesBySeason on the main thread. Season buttons call
 * selectSeason, which rebuilds the episode list after filtering it through the health manager. An
 * episode click records its id and calls the hosting activity; on the next resume, focus returns
 * to that episode, the selected season or the first button.
 */
package com.ixrivik.player.ui.dialogs

import android.app.Dialog
import android.content.res.ColorStateList
import android.graphics.Color
import android.os.Bundle
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.Button
import androidx.core.os.bundleOf
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.lifecycleScope
import com.ixrivik.player.databinding.DialogSeriesDetailsBinding
import com.ixrivik.player.health.ContentHealthManager
import com.ixrivik.player.models.Movie
import com.ixrivik.player.models.series.Episode
import com.ixrivik.player.network.RetrofitClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class SeriesDetailsDialog : DialogFragment() {

    /**
     * Looked up on the host activity, not a parent fragment; if the activity does not implement
     * it, an episode click still records its state but notifies nobody.
     */
    interface Listener {
        fun onEpisodeSelected(series: Movie, episode: Episode)
    }

    /**
     * Set only in onCreate, which throws when the argument is missing or is not a Movie.
     */
    private lateinit var series: Movie
    private lateinit var contentHealthManager: ContentHealthManager
    /**
     * These default to empty, and loadSeriesInformation refuses to fetch when any of the three is
     * blank.
     */
    private var username: String = ""
    private var password: String = ""
    private var serverUrl: String = ""

    private var _binding: DialogSeriesDetailsBinding? = null
    /**
     * Throws between onDestroyView and the next onCreateView, so delayed and async callbacks check
     * _binding first.
     */
    private val binding get() = requireNotNull(_binding)

    /**
     * Keys are season identifiers as strings, such as "1" or "0". Only non-empty seasons are kept,
     * each sorted by episode number.
     */
    private var episodesBySeason: Map<String, List<Episode>> = emptyMap()
    private var selectedSeasonNumber: String? = null
    /**
     * 0 means no episode chosen yet; a click stores only ids above 0, which is why restoreTvFocus
     * searches only when the value is positive.
     */
    private var lastSelectedEpisodeId: Int = 0
    private var returningFromPlayer: Boolean = false

    /**
     * Resolved on every access, so it follows whichever activity the fragment is currently
     * attached to.
     */
    private val listener: Listener?
        get() = activity as? Listener

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        series = arguments?.getSerializable(ARG_SERIES) as? Movie
            ?: throw IllegalStateException("SeriesDetailsDialog necesita una serie válida")

        // Built from the application context, so the manager holds no reference to the hosting
        // activity.
        contentHealthManager = ContentHealthManager(requireContext().applicationContext)

        username = arguments?.getString(ARG_USERNAME).orEmpty()
        password = arguments?.getString(ARG_PASSWORD).orEmpty()
        serverUrl = arguments?.getString(ARG_SERVER_URL).orEmpty()
    }

    /**
     * Only the title bar is removed here; the window background and size are set in onStart.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return Dialog(requireContext()).apply {
            requestWindowFeature(Window.FEATURE_NO_TITLE)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = DialogSeriesDetailsBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Static text is filled before the fetch, so the header shows even when loading fails.
        configureSeriesInformation()
        loadSeriesInformation()
    }

    override fun onStart() {
        super.onStart()

        // Runs on every start. The transparent background lets the layout's own background show,
        // and WRAP_CONTENT sizes the window to its content.
        dialog?.window?.apply {
            setBackgroundDrawableResource(android.R.color.transparent)
            setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT)
        }
    }

    override fun onResume() {
        super.onResume()

        // Coming back from playback: put TV focus back on the last used control
        if (returningFromPlayer) {
            // The 140 ms delay lets the resumed view settle before focus is requested. The flag is
            // cleared only inside the callback, so a resume with no prior episode click does
            // nothing.
            binding.root.postDelayed({
                restoreTvFocus()
                returningFromPlayer = false
            }, 140L)
        }
    }

    private fun configureSeriesInformation() {
        binding.tvSeriesTitle.text = series.displayTitle

        // Example: genre "Drama" and rating "8.1" give "Serie  •  Drama  •  ★ 8.1"; a null or
        // blank value drops its whole segment.
        val metadata = buildString {
            append("Serie")

            val genre = series.genre?.takeIf { it.isNotBlank() }
            val rating = series.rating?.takeIf { it.isNotBlank() }

            if (genre != null) append("  •  ").append(genre)
            if (rating != null) append("  •  ★ ").append(rating)
        }

        binding.tvSeriesMetadata.text = metadata
        binding.tvSeriesDescription.text =
            series.plot?.takeIf { it.isNotBlank() } ?: "La descripción de esta serie no está disponible."
    }

    private fun loadSeriesInformation() {
        // An id of zero or below is treated as missing, and no request is made.
        if (series.seriesId <= 0) {
            showMessage("No se encontró el identificador de esta serie.")
            return
        }

        if (username.isBlank() || password.isBlank() || serverUrl.isBlank()) {
            showMessage("No se encontraron los datos necesarios para cargar la serie.")
            return
        }

        showLoading(true)

        // Tied to the view lifecycle, so the job is cancelled when the view is destroyed. Results
        // still re-check isAdded and _binding on the main thread.
        viewLifecycleOwner.lifecycleScope.launch(Dispatchers.IO) {
            try {
                val apiService = RetrofitClient.getApiService(serverUrl)

                val response = apiService.getSeriesInfo(
                    username = username,
                    password = password,
                    seriesId = series.seriesId
                )

                // A non-2xx status and an empty body are both thrown, so they share the catch path
                // and its user message.
                if (!response.isSuccessful) {
                    throw IllegalStateException("Error HTTP ${response.code()}")
                }

                val seriesInfo = response.body()
                    ?: throw IllegalStateException("El servidor devolvió una respuesta vacía")

                // Example: {"1": [ep3, ep1], "2": []} becomes {"1": [ep1, ep3]}. Empty seasons are
                // dropped, so no button is created for a season with no episodes.
                val groupedEpisodes = seriesInfo.episodes
                    .mapValues { (_, episodes) ->
                        episodes.sortedBy { it.episodeNumber }
                    }
                    .filterValues { episodes ->
                        episodes.isNotEmpty()
                    }

                withContext(Dispatchers.Main) {
                    if (!isAdded || _binding == null) return@withContext

                    episodesBySeason = groupedEpisodes
                    showLoading(false)

                    if (episodesBySeason.isEmpty()) {
                        showMessage("Esta serie no tiene episodios disponibles.")
                    } else {
                        showSeasonButtons()
                    }
                }
            } catch (error: Exception) {
                Log.e(TAG, "Error cargando información de la serie ${series.displayTitle}", error)

                withContext(Dispatchers.Main) {
                    if (!isAdded || _binding == null) return@withContext
                    showLoading(false)
                    showMessage("No se pudieron cargar las temporadas.")
                }
            }
        }
    }

    private fun showSeasonButtons() {
        // Clears earlier buttons so that a repeated call does not duplicate them.
        binding.seasonsContainer.removeAllViews()

        // Numeric seasons first in numeric order, non-numeric keys last
        val sortedSeasons = episodesBySeason.keys.sortedWith(
            compareBy<String> { it.toIntOrNull() ?: Int.MAX_VALUE }
                .thenBy { it }
        )

        // Example: keys "10", "2", "0", "S" give the order "0", "2", "10", "S", so the specials
        // button comes first and is selected automatically.
        sortedSeasons.forEachIndexed { index, seasonNumber ->
            val seasonButton = createSeasonButton(seasonNumber)
            binding.seasonsContainer.addView(seasonButton)

            if (index == 0) {
                // Deferred until the button is attached. selectSeason posts focus for the first
                // episode, which runs after this requestFocus, so on first load the first episode
                // ends up focused.
                seasonButton.post {
                    selectSeason(seasonNumber, seasonButton)
                    seasonButton.requestFocus()
                }
            }
        }
    }

    private fun createSeasonButton(seasonNumber: String): Button {
        return Button(requireContext()).apply {
            // restoreTvFocus compares this tag with selectedSeasonNumber via toString.
            tag = seasonNumber

            // Season key "0" is labelled as specials, both here and in the episodes header.
            text = if (seasonNumber == "0") {
                "Especiales"
            } else {
                "Temporada $seasonNumber"
            }

            isAllCaps = false
            setTextColor(requireContext().getColor(android.R.color.white))
            backgroundTintList = ColorStateList.valueOf(
                requireContext().getColor(android.R.color.darker_gray)
            )

            layoutParams = ViewGroup.MarginLayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply {
                marginEnd = dpToPx(10)
            }

            isFocusable = true
            isFocusableInTouchMode = true

            setOnFocusChangeListener { view, hasFocus ->
                view.animate()
                    .scaleX(if (hasFocus) 1.06f else 1f)
                    .scaleY(if (hasFocus) 1.06f else 1f)
                    .setDuration(120)
                    .start()
            }

            setOnClickListener {
                selectSeason(seasonNumber, this)
            }
        }
    }

    /**
     * Updates the remembered season, the button tints, the header and the episode list, in that
     * order.
     */
    private fun selectSeason(seasonNumber: String, selectedButton: Button) {
        selectedSeasonNumber = seasonNumber
        updateSeasonButtonStyles(selectedButton)

        val episodes = episodesBySeason[seasonNumber].orEmpty()

        binding.tvEpisodesTitle.text = if (seasonNumber == "0") {
            "EPISODIOS ESPECIALES"
        } else {
            "EPISODIOS · TEMPORADA $seasonNumber"
        }

        showEpisodes(episodes)
    }

    /**
     * Only Button children are retinted: the selected one purple, all others gray.
     */
    private fun updateSeasonButtonStyles(selectedButton: Button) {
        for (index in 0 until binding.seasonsContainer.childCount) {
            val child = binding.seasonsContainer.getChildAt(index)

            if (child is Button) {
                val isSelected = child == selectedButton

                child.backgroundTintList = ColorStateList.valueOf(
                    requireContext().getColor(
                        if (isSelected) {
                            android.R.color.holo_purple
                        } else {
                            android.R.color.darker_gray
                        }
                    )
                )
            }
        }
    }

    private fun showEpisodes(episodes: List<Episode>) {
        // Resets visibility because an earlier showMessage may have hidden the episode scroll.
        binding.episodesContainer.removeAllViews()
        binding.tvSeriesMessage.visibility = View.GONE
        binding.episodesScroll.visibility = View.VISIBLE

        if (episodes.isEmpty()) {
            showMessage("No se encontraron episodios en esta temporada.")
            return
        }

        // Episodes without a valid id are always shown; the rest depend on their health state
        val visibleEpisodes = episodes.filter { episode ->
            episode.id <= 0 || contentHealthManager.shouldBeVisible("episode_${episode.id}")
        }

        Log.d(
            "IXRIVIK_HEALTH_SERIES",
            "seriesId=${series.seriesId} | episodios=${episodes.size} | visibles=${visibleEpisodes.size} | ocultos=${episodes.size - visibleEpisodes.size}"
        )

        // Reached when every episode in the season was filtered out by its health state.
        if (visibleEpisodes.isEmpty()) {
            showMessage("No hay episodios disponibles temporalmente en esta temporada.")
            return
        }

        visibleEpisodes.forEachIndexed { index, episode ->
            val episodeButton = createEpisodeButton(episode)
            binding.episodesContainer.addView(episodeButton)

            if (index == 0) {
                episodeButton.post { episodeButton.requestFocus() }
            }
        }
    }

    private fun createEpisodeButton(episode: Episode): Button {
        // Example: episode number 0 with a blank title gives "?. Episodio ?".
        val episodeNumber = if (episode.episodeNumber > 0) {
            episode.episodeNumber.toString()
        } else {
            "?"
        }

        val title = episode.title?.takeIf { it.isNotBlank() } ?: "Episodio $episodeNumber"

        return Button(requireContext()).apply {
            // Stored as an Int; restoreTvFocus casts it back to match lastSelectedEpisodeId.
            tag = episode.id
            text = "$episodeNumber. $title"
            isAllCaps = false
            isFocusable = true
            isFocusableInTouchMode = true
            gravity = Gravity.START or Gravity.CENTER_VERTICAL
            setPadding(dpToPx(18), dpToPx(8), dpToPx(18), dpToPx(8))
            setTextColor(requireContext().getColor(android.R.color.white))
            backgroundTintList = ColorStateList.valueOf(Color.rgb(52, 57, 69))

            layoutParams = ViewGroup.MarginLayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                dpToPx(54)
            ).apply {
                bottomMargin = dpToPx(8)
            }

            // Focus changes both the tint (purple when focused, gray otherwise) and the scale, so
            // the focused row stands out on a TV.
            setOnFocusChangeListener { view, hasFocus ->
                view.backgroundTintList = ColorStateList.valueOf(
                    if (hasFocus) Color.rgb(133, 91, 210)
                    else Color.rgb(52, 57, 69)
                )

                view.animate()
                    .scaleX(if (hasFocus) 1.02f else 1f)
                    .scaleY(if (hasFocus) 1.02f else 1f)
                    .setDuration(120)
                    .start()
            }

            setOnClickListener {
                // showMessage hides the episode scroll, so the list stays hidden until a season is
                // selected again.
                if (episode.id <= 0) {
                    showMessage("Este episodio no tiene un identificador válido.")
                    return@setOnClickListener
                }

                // Both values are set before the listener is called, so they are already in place
                // when the dialog resumes.
                lastSelectedEpisodeId = episode.id
                returningFromPlayer = true
                listener?.onEpisodeSelected(series, episode)
            }
        }
    }

    /**
     * Tries the last clicked episode first, then the selected season button, then the first
     * episode or the first season.
     */
    private fun restoreTvFocus() {
        if (_binding == null) return

        // Makes the window's decor view focusable outside touch mode before any child requests
        // focus.
        dialog?.window?.decorView?.apply {
            isFocusable = true
            isFocusableInTouchMode = false
        }

        if (lastSelectedEpisodeId > 0) {
            for (index in 0 until binding.episodesContainer.childCount) {
                val child = binding.episodesContainer.getChildAt(index)

                if (child is Button) {
                    val episodeId = child.tag as? Int

                    if (episodeId == lastSelectedEpisodeId) {
                        child.requestFocus()

                        // Posted so that the scroll runs after layout, when child.top holds its
                        // laid-out position.
                        binding.episodesScroll.post {
                            binding.episodesScroll.smoothScrollTo(0, child.top)
                        }

                        return
                    }
                }
            }
        }

        selectedSeasonNumber?.let { seasonNumber ->
            for (index in 0 until binding.seasonsContainer.childCount) {
                val child = binding.seasonsContainer.getChildAt(index)

                if (child is Button && child.tag?.toString() == seasonNumber) {
                    child.requestFocus()
                    return
                }
            }
        }

        // requestFocus returns a non-null Boolean, so the fallback runs only when there is no
        // episode child, not when the focus request fails.
        binding.episodesContainer.getChildAt(0)?.requestFocus()
            ?: binding.seasonsContainer.getChildAt(0)?.requestFocus()
    }

    /**
     * While loading, both scroll areas and the message are hidden; when loading ends, both scrolls
     * are shown again.
     */
    private fun showLoading(isLoading: Boolean) {
        binding.seriesLoading.visibility = if (isLoading) View.VISIBLE else View.GONE
        binding.seasonsScroll.visibility = if (isLoading) View.GONE else View.VISIBLE
        binding.episodesScroll.visibility = if (isLoading) View.GONE else View.VISIBLE
        binding.tvSeriesMessage.visibility = View.GONE
    }

    /**
     * The seasons scroll stays visible, so the user can still pick another season after a message.
     */
    private fun showMessage(message: String) {
        binding.seriesLoading.visibility = View.GONE
        binding.episodesScroll.visibility = View.GONE
        binding.tvSeriesMessage.text = message
        binding.tvSeriesMessage.visibility = View.VISIBLE
    }

    /**
     * Truncates toward zero. Example: a density of 1.5 and a value of 9 give 13.5, which becomes
     * 13 px.
     */
    private fun dpToPx(value: Int): Int {
        return (value * resources.displayMetrics.density).toInt()
    }

    override fun onDestroyView() {
        // Cleared before super, so any callback that runs during teardown already sees no view.
        _binding = null
        super.onDestroyView()
    }

    companion object {
        const val TAG = "SeriesDetailsDialog"

        private const val ARG_SERIES = "arg_series"
        private const val ARG_USERNAME = "arg_username"
        private const val ARG_PASSWORD = "arg_password"
        private const val ARG_SERVER_URL = "arg_server_url"

        /**
         * Values go into the arguments bundle, so they survive fragment recreation and are read
         * back in onCreate; the series is stored as a Serializable.
         */
        fun newInstance(
            series: Movie,
            username: String,
            password: String,
            serverUrl: String
        ): SeriesDetailsDialog {
            return SeriesDetailsDialog().apply {
                arguments = bundleOf(
                    ARG_SERIES to series,
                    ARG_USERNAME to username,
                    ARG_PASSWORD to password,
                    ARG_SERVER_URL to serverUrl
                )
            }
        }
    }
}
