package com.ixrivik.player.ui.dialogs

import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.fragment.app.DialogFragment

import com.bumptech.glide.Glide
import com.google.android.material.button.MaterialButton
import com.ixrivik.player.R
import com.ixrivik.player.favorites.FavoritesManager
import com.ixrivik.player.models.Movie

/**
 * Details of one movie, series or channel, with its poster, metadata and description, and the
 * play and favorite buttons for TV remote navigation. The host activity does the work.
 */
class MovieDetailsDialog : DialogFragment() {

    interface Listener {
        fun onPlayMovie(movie: Movie)
        fun onToggleFavorite(movie: Movie)
    }

    companion object {
        const val TAG = "MovieDetailsDialog"
        private const val ARG_MOVIE = "arg_movie"

        /**
         * The movie goes into the arguments Bundle, so it survives the fragment being recreated.
         */
        fun newInstance(movie: Movie): MovieDetailsDialog {
            return MovieDetailsDialog().apply {
                arguments = Bundle().apply {
                    putSerializable(ARG_MOVIE, movie)
                }
            }
        }
    }

    /**
     * Stays unset when the argument is missing, which onViewCreated checks before touching it.
     */
    private lateinit var movie: Movie
    private var isFavorite: Boolean = false

    /**
     * Resolved from the hosting activity on every access. If the activity does not implement
     * Listener, the buttons call nothing.
     */
    private val listener: Listener?
        get() = activity as? Listener

    /**
     * setStyle has to run here, before the dialog is built, to take effect.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NO_TITLE, R.style.MovieDetailsDialogTheme)

        // Without a movie there is nothing to show, so the dialog dismisses itself.
        val argument = readMovieArgument()
        if (argument == null) {
            dismissAllowingStateLoss()
            return
        }
        movie = argument

        // Read once at creation. After that, only the favorite button changes this flag.
        isFavorite = FavoritesManager(requireContext()).isFavorite(movie)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.dialog_movie_details, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // A dialog dismissed in onCreate still gets a view, and without this check the lateinit
        // access would throw.
        if (!::movie.isInitialized) return

        view.findViewById<TextView>(R.id.tvTitle).text = movie.displayTitle
        view.findViewById<TextView>(R.id.tvSubtitle).text = buildMetadata()

        val genre = movie.genre?.trim()?.takeIf { it.isNotBlank() }
        view.findViewById<TextView>(R.id.tvGenre).apply {
            text = genre
            visibility = if (genre == null) View.GONE else View.VISIBLE
        }

        view.findViewById<TextView>(R.id.tvDescription).text =
            movie.plot?.trim()?.takeIf { it.isNotBlank() } ?: "Sin descripción disponible"

        // Poster first, then the backdrop; the app logo when neither loads.
        val poster = view.findViewById<ImageView>(R.id.imgPoster)
        Glide.with(poster)
            .load(movie.posterUrl ?: movie.backdropUrl)
            .fitCenter()
            .placeholder(R.drawable.logo_ixrivik)
            .error(R.drawable.logo_ixrivik)
            .into(poster)

        val btnPlay = view.findViewById<MaterialButton>(R.id.btnPlay)
        val btnFavorite = view.findViewById<MaterialButton>(R.id.btnFavorite)

        // Series is checked first, then live. Anything that is neither plays as a movie.
        btnPlay.text = when {
            movie.isSeries -> "VER EPISODIOS"
            movie.isLive -> "VER CANAL"
            else -> "REPRODUCIR"
        }
        btnFavorite.text = favoriteLabel()

        // The dialog dismisses before notifying, so the host can open the next screen without this
        // dialog on top.
        btnPlay.setOnClickListener {
            dismissAllowingStateLoss()
            listener?.onPlayMovie(movie)
        }

        // The label flips locally right after notifying, without waiting for the host to confirm.
        btnFavorite.setOnClickListener {
            listener?.onToggleFavorite(movie)
            isFavorite = !isFavorite
            btnFavorite.text = favoriteLabel()
            // Focus is requested back so the remote stays on the button after its label changes.
            btnFavorite.requestFocus()
        }

        // Posted so focus is requested once the view is attached and laid out.
        btnPlay.post {
            btnPlay.requestFocus()
        }
    }

    override fun onStart() {
        super.onStart()
        // 70% of the screen width, e.g. 1920 px gives 1344 px.
        dialog?.window?.setLayout(
            (resources.displayMetrics.widthPixels * 0.7f).toInt(),
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
    }

    private fun favoriteLabel(): String =
        if (isFavorite) "QUITAR DE FAVORITOS" else "AGREGAR A FAVORITOS"

    /**
     * Example output: "Película  •  2021  •  01:52:00  •  ★ 7.8". Ratings that print as "0" or
     * "0.0" count as absent.
     */
    private fun buildMetadata(): String {
        val metadata = mutableListOf(
            when {
                movie.isSeries -> "Serie"
                movie.isLive -> "Canal en vivo"
                else -> "Película"
            }
        )
        // The year falls back to the first four characters of releaseDate, e.g. a releaseDate
        // beginning "2021-" gives "2021".
        val year = movie.year?.takeIf { it.isNotBlank() }
            ?: movie.releaseDate?.take(4)?.takeIf { it.isNotBlank() }
        val duration = movie.duration?.takeIf { it.isNotBlank() }
        val rating = movie.rating?.takeIf { it.isNotBlank() && it != "0" && it != "0.0" }

        if (year != null) metadata.add(year)
        if (duration != null) metadata.add(duration)
        if (rating != null) metadata.add("★ $rating")

        // The type label is always first, so the result is never empty.
        return metadata.joinToString("  •  ")
    }

    @Suppress("DEPRECATION")
    private fun readMovieArgument(): Movie? {
        val bundle = arguments ?: return null
        // API 33 has the typed getSerializable. Older releases use the deprecated call with a safe
        // cast, so a value of the wrong type reads as null.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            bundle.getSerializable(ARG_MOVIE, Movie::class.java)
        } else {
            bundle.getSerializable(ARG_MOVIE) as? Movie
        }
    }
}
