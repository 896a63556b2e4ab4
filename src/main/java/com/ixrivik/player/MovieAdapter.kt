/*
 * Shows a list of Movie items either as full cards or as compact home tiles, and useHomeCompact
 * picks one layout for the whole adapter. Each bind sets the title and loads an image through a
 * Glide chain that tries the poster, then the cover, then the backdrop, then the app logo. Each
 * bind also wires click and focus listeners that call the supplied callbacks. Focus changes
 * animate scale and elevation, and onViewRecycled undoes those effects and clears the Glide load
 * so a reused holder starts from a neutral state. updateList feeds ListAdapter, which diffs items
 * with MovieDiffCallback.
 */
package com.ixrivik.player

import android.graphics.Color
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.RequestBuilder
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.google.android.material.card.MaterialCardView
import com.ixrivik.player.models.Movie

/**
 * onMovieFocused may be null, in which case focus only animates; isPremiumHomeChannel affects only
 * the compact home layout.
 */
class MovieAdapter(
    private val onMovieSelected: (Movie) -> Unit,
    private val onMovieFocused: ((Movie) -> Unit)? = null,
    private val useHomeCompact: Boolean = false,
    private val isPremiumHomeChannel: Boolean = false
) : ListAdapter<Movie, RecyclerView.ViewHolder>(MovieDiffCallback()) {

    companion object {
        private const val VIEW_TYPE_NORMAL = 0
        private const val VIEW_TYPE_HOME = 1

        /**
         * A 10% enlargement of the home poster ImageView, applied on bind only when
         * isPremiumHomeChannel is true.
         */
        private const val PREMIUM_IMAGE_ZOOM = 1.10f
    }

    override fun getItemViewType(position: Int): Int {
        // Every position returns the same type, so one adapter instance never mixes the two
        // layouts.
        return if (useHomeCompact) VIEW_TYPE_HOME else VIEW_TYPE_NORMAL
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)

        return if (viewType == VIEW_TYPE_HOME) {
            val view = inflater.inflate(
                R.layout.item_home_compact,
                parent,
                false
            )

            HomeViewHolder(view)
        } else {
            val view = inflater.inflate(
                R.layout.item_movie,
                parent,
                false
            )

            MovieViewHolder(view)
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val movie = getItem(position)

        when (holder) {
            is MovieViewHolder -> bindNormalMovie(holder, movie)
            is HomeViewHolder -> bindHomeMovie(holder, movie)
        }
    }

    /*
     * Listas normales.
     */
    private fun bindNormalMovie(
        holder: MovieViewHolder,
        movie: Movie
    ) {
        holder.title.text = movie.displayTitle

        // Poster scale is reset on every bind so that no scale left on a reused view carries over.
        holder.poster.scaleX = 1f
        holder.poster.scaleY = 1f

        loadMoviePoster(
            posterView = holder.poster,
            movie = movie
        )

        val card = holder.card

        card.isFocusable = true
        // The card can take focus from D-pad or keyboard navigation but not from touch, so a tap
        // goes straight to the click listener instead of first moving focus.
        card.isFocusableInTouchMode = false
        card.isClickable = true

        card.setOnClickListener {
            onMovieSelected(movie)
        }

        // The listener is replaced on each bind and captures the current movie, so a reused card
        // never reports the movie it showed before.
        card.setOnFocusChangeListener { _, hasFocus ->
            animateNormalFocus(
                holder = holder,
                hasFocus = hasFocus
            )

            if (hasFocus) {
                onMovieFocused?.invoke(movie)
            }
        }
    }

    /*
     * Portada principal.
     */
    private fun bindHomeMovie(
        holder: HomeViewHolder,
        movie: Movie
    ) {
        holder.title.text = movie.displayTitle

        holder.poster.scaleX = 1f
        holder.poster.scaleY = 1f

        loadHomePoster(
            posterView = holder.poster,
            movie = movie
        )

        // The premium zoom is set after the load call; the else branch repeats the reset already
        // done above.
        if (isPremiumHomeChannel) {
            holder.poster.scaleX = PREMIUM_IMAGE_ZOOM
            holder.poster.scaleY = PREMIUM_IMAGE_ZOOM
        } else {
            holder.poster.scaleX = 1f
            holder.poster.scaleY = 1f
        }

        val itemView = holder.itemView

        itemView.isFocusable = true
        itemView.isFocusableInTouchMode = false
        itemView.isClickable = true

        itemView.setOnClickListener {
            onMovieSelected(movie)
        }

        itemView.setOnFocusChangeListener { _, hasFocus ->
            animateHomeFocus(
                view = itemView,
                hasFocus = hasFocus
            )

            if (hasFocus) {
                onMovieFocused?.invoke(movie)
            }
        }
    }

    /*
     * Carga principal.
     */
    private fun loadMoviePoster(
        posterView: ImageView,
        movie: Movie
    ) {
        val context = posterView.context

        // Duplicates are dropped so the same URL is never tried twice in the fallback chain: cover
        // is discarded if it equals the poster, and backdrop is discarded if it equals either of
        // them.
        val posterUrl = cleanImageUrl(movie.posterUrl)
        val coverUrl = cleanImageUrl(movie.cover)
            ?.takeIf { it != posterUrl }

        val backdropUrl = cleanImageUrl(movie.backdropUrl)
            ?.takeIf { it != posterUrl && it != coverUrl }

        // The logo request serves as the thumbnail while a URL loads and as the final error
        // fallback.
        val placeholder = Glide.with(context)
            .load(R.drawable.logo_ixrivik)
            .fitCenter()
            .diskCacheStrategy(DiskCacheStrategy.RESOURCE)

        if (posterUrl == null && coverUrl == null && backdropUrl == null) {
            // With no usable URL, only the logo is shown, and CENTER_INSIDE keeps it from being
            // scaled up past its own size.
            posterView.scaleType = ImageView.ScaleType.CENTER_INSIDE

            placeholder.into(posterView)

            return
        }

        posterView.scaleType = ImageView.ScaleType.FIT_CENTER

        // The chain is built from its end. The backdrop load falls back to the logo, the cover
        // load falls back to whatever request exists so far, and the poster load falls back to
        // that. For example, with poster null, cover "a" and backdrop "b", request becomes load a,
        // then load b on error, then the logo on error.
        var request: RequestBuilder<Drawable> = placeholder

        if (backdropUrl != null) {
            request = Glide.with(context)
                .load(backdropUrl)
                .fitCenter()
                .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                .thumbnail(placeholder)
                .error(placeholder)
        }

        if (coverUrl != null) {
            request = Glide.with(context)
                .load(coverUrl)
                .fitCenter()
                .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                .thumbnail(placeholder)
                .error(request)
        }

        if (posterUrl != null) {
            Glide.with(context)
                .load(posterUrl)
                .fitCenter()
                .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                .thumbnail(placeholder)
                .error(request)
                .into(posterView)

            return
        }

        // Reached only when posterUrl is null, so the chain starts at the cover, or at the
        // backdrop if there is no cover.
        request.thumbnail(placeholder).into(posterView)
    }

    /*
     * Portada principal inicial.
     */
    private fun loadHomePoster(
        posterView: ImageView,
        movie: Movie
    ) {
        val context = posterView.context

        val posterUrl = cleanImageUrl(movie.posterUrl)
        val coverUrl = cleanImageUrl(movie.cover)
            ?.takeIf { it != posterUrl }

        val backdropUrl = cleanImageUrl(movie.backdropUrl)
            ?.takeIf { it != posterUrl && it != coverUrl }

        // Unlike loadMoviePoster, home tiles keep CENTER_INSIDE and adjustViewBounds for real
        // images too, not only for the logo.
        posterView.scaleType = ImageView.ScaleType.CENTER_INSIDE
        posterView.adjustViewBounds = true

        val placeholder = Glide.with(context)
            .load(R.drawable.logo_ixrivik)
            .fitCenter()
            .diskCacheStrategy(DiskCacheStrategy.RESOURCE)

        if (posterUrl == null && coverUrl == null && backdropUrl == null) {
            placeholder.into(posterView)

            return
        }

        var request: RequestBuilder<Drawable> = placeholder

        if (backdropUrl != null) {
            request = Glide.with(context)
                .load(backdropUrl)
                .fitCenter()
                .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                .thumbnail(placeholder)
                .error(placeholder)
        }

        if (coverUrl != null) {
            request = Glide.with(context)
                .load(coverUrl)
                .fitCenter()
                .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                .thumbnail(placeholder)
                .error(request)
        }

        if (posterUrl != null) {
            Glide.with(context)
                .load(posterUrl)
                .fitCenter()
                .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                .thumbnail(placeholder)
                .error(request)
                .into(posterView)

            return
        }

        request.thumbnail(placeholder).into(posterView)
    }

    private fun cleanImageUrl(
        url: String?
    ): String? {
        return url
            ?.replace("\\/", "/")
            ?.trim()
            ?.takeIf { it.isNotBlank() }
    }

    /*
     * Animación lista estándar.
     */
    private fun animateNormalFocus(
        holder: MovieViewHolder,
        hasFocus: Boolean
    ) {
        val scale = if (hasFocus) 1.10f else 1.0f

        // Cancelling first stops a quick focus change from leaving two animations racing, and the
        // new animation starts from the current scale.
        holder.card.animate().cancel()

        holder.card.animate()
            .scaleX(scale)
            .scaleY(scale)
            .translationZ(if (hasFocus) 18f else 0f)
            .setDuration(160L)
            .start()

        // Stroke and elevation switch at once rather than animating alongside the scale.
        holder.card.strokeWidth = if (hasFocus) 3 else 1
        holder.card.setStrokeColor(
            if (hasFocus) Color.WHITE else Color.parseColor("#22FFFFFF")
        )

        holder.card.cardElevation = if (hasFocus) 16f else 4f
    }

    /*
     * Animación portada principal.
     */
    private fun animateHomeFocus(
        view: View,
        hasFocus: Boolean
    ) {
        // Home tiles get a smaller lift and no stroke, since only the item view is available here.
        val scale = if (hasFocus) 1.06f else 1.0f

        view.animate().cancel()

        view.animate()
            .scaleX(scale)
            .scaleY(scale)
            .translationZ(if (hasFocus) 14f else 0f)
            .setDuration(150L)
            .start()
    }

    override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
        when (holder) {
            is MovieViewHolder -> {
                // Restores the unfocused values that animateNormalFocus would animate to, without
                // waiting for an animation.
                holder.card.animate().cancel()

                holder.card.scaleX = 1.0f
                holder.card.scaleY = 1.0f
                holder.card.translationZ = 0f

                holder.poster.scaleX = 1.0f
                holder.poster.scaleY = 1.0f
                holder.poster.scaleType = ImageView.ScaleType.FIT_CENTER

                // Clearing cancels any pending load so a late image cannot land in the reused
                // view.
                Glide.with(holder.itemView.context).clear(holder.poster)
            }

            is HomeViewHolder -> {
                holder.itemView.animate().cancel()

                holder.itemView.scaleX = 1.0f
                holder.itemView.scaleY = 1.0f
                holder.itemView.translationZ = 0f

                holder.poster.scaleX = 1.0f
                holder.poster.scaleY = 1.0f
                // Matches the scale type that loadHomePoster sets, just as FIT_CENTER above
                // matches loadMoviePoster.
                holder.poster.scaleType = ImageView.ScaleType.CENTER_INSIDE

                Glide.with(holder.itemView.context).clear(holder.poster)
            }
        }

        super.onViewRecycled(holder)
    }

    fun updateList(newList: List<Movie>?) {
        // A null list is submitted as empty, which removes all rows instead of leaving stale ones.
        submitList(newList ?: emptyList())
    }

    class MovieViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val card: MaterialCardView = itemView.findViewById(R.id.movieCard)
        val poster: ImageView = itemView.findViewById(R.id.imgPoster)
        val title: TextView = itemView.findViewById(R.id.txtTitle)
    }

    class HomeViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /*
         * imgLogo muestra la portada principal.
         */
        val poster: ImageView = itemView.findViewById(R.id.imgLogo)
        val title: TextView = itemView.findViewById(R.id.txtTitle)
    }

    class MovieDiffCallback : DiffUtil.ItemCallback<Movie>() {
        override fun areItemsTheSame(
            oldItem: Movie,
            newItem: Movie
        ): Boolean {
            // Identity goes by seriesId when both are series with positive ids, otherwise by
            // streamId when both are non-zero, and otherwise by displayTitle. For example, two
            // series with seriesId 5 match even if their streamIds differ, and two items with
            // streamId 0 match only on equal titles.
            return if (
                oldItem.isSeries &&
                newItem.isSeries &&
                oldItem.seriesId > 0 &&
                newItem.seriesId > 0
            ) {
                oldItem.seriesId == newItem.seriesId
            } else if (oldItem.streamId != 0 && newItem.streamId != 0) {
                oldItem.streamId == newItem.streamId
            } else {
                oldItem.displayTitle == newItem.displayTitle
            }
        }

        override fun areContentsTheSame(
            oldItem: Movie,
            newItem: Movie
        ): Boolean {
            // Relies on Movie's equals to decide whether a matched item needs rebinding.
            return oldItem == newItem
        }
    }
}
