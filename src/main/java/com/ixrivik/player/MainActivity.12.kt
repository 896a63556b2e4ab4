package com.ixrivik.player

import android.content.Intent
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.google.android.material.card.MaterialCardView
import com.ixrivik.player.databinding.ActivityHomeBinding
import com.ixrivik.player.models.Movie
import com.ixrivik.player.session.SessionManager
import com.ixrivik.player.ui.dialogs.MovieDetailsDialog
import com.ixrivik.player.ui.dialogs.SeriesDetailsDialog
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

class MainActivity : AppCompatActivity(), MovieDetailsDialog.Listener, SeriesDetailsDialog.Listener {

    companion object

    private lateinit var binding: ActivityHomeBinding
    private lateinit var sessionManager: SessionManager
    private var sessionTerminationStarted = false

    private val clockHandler = Handler(Looper.getMainLooper())
    private val sessionHandler = Handler(Looper.getMainLooper())

    private val sessionValidationRunnable = object : Runnable {
        override fun run() {
            if (isFinishing || isDestroyed || sessionTerminationStarted) return

            // This only re-arms the timer. The early return stops a finishing activity or a
            // terminated session from scheduling further runs.
            startSessionValidationTimer()
        }
    }

    private val clockRunnable = object : Runnable {
        override fun run() {
            updateClock()
            // Runs again every 60 seconds after each update, so the shown minute can lag the real
            // one by up to a minute.
            clockHandler.postDelayed(this, 60_000L)
        }
    }

    private fun startSessionValidationTimer() {
        sessionHandler.removeCallbacks(sessionValidationRunnable)
        // The previous callback is removed first, so repeated starts keep at most one pending
        // check ten minutes out.
        sessionHandler.postDelayed(sessionValidationRunnable, 10 * 60 * 1000L)
    }

    private fun stopSessionValidationTimer() {
        sessionHandler.removeCallbacks(sessionValidationRunnable)
    }

    private fun showSessionTerminationDialog(title: String, message: String) {
        // The flag makes termination one-shot, so repeated failures show at most one dialog. It is
        // set before the dialog shows, which also blocks the validation runnable from re-arming
        // itself.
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

    private fun clearSessionAndOpenLogin() {
        if (isFinishing || isDestroyed) return

        // The flag is set again here because this path can be reached from showSessionError
        // without going through the dialog.
        sessionTerminationStarted = true
        stopSessionValidationTimer()

        sessionManager.clearSession()

        val intent = Intent(this, LoginActivity::class.java).apply {
            // CLEAR_TASK with NEW_TASK drops this activity and everything under it, so Back from
            // login cannot return to the signed-out home screen.
            flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
        }
        startActivity(intent)
        finish()
    }

    private fun updateClock() {
        val mexicoTimeZone = TimeZone.getTimeZone("America/Monterrey")

        val formatter = SimpleDateFormat("HH:mm", Locale.getDefault())
        formatter.timeZone = mexicoTimeZone

        binding.tvClock.text = formatter.format(Date())
    }

    private fun startClock() {
        clockHandler.removeCallbacks(clockRunnable)
        clockHandler.post(clockRunnable)
    }

    override fun onPause() {
        // Validation stops while the activity is not in the foreground.
        stopSessionValidationTimer()
        super.onPause()
    }

    override fun onDestroy() {
        clockHandler.removeCallbacks(clockRunnable)
        stopSessionValidationTimer()
        super.onDestroy()
    }

    private fun showSessionError() {
        Toast.makeText(
            this,
            "Sesión inválida. Inicia sesión nuevamente.",
            Toast.LENGTH_LONG
        ).show()

        clearSessionAndOpenLogin()
    }

    private fun loadSpecialPoster(poster: ImageView, item: Movie) {
        // Tries posterUrl, then cover, then backdropUrl. Each is unescaped from "\/" to "/",
        // trimmed, and skipped when blank. When all three are missing, the logo drawable is loaded
        // in place of a URL.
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

        Glide.with(poster.context)
            .load(imagePath ?: R.drawable.logo_ixrivik)
            .placeholder(R.drawable.logo_ixrivik)
            .error(R.drawable.logo_ixrivik)
            .fitCenter()
            .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
            .into(poster)
    }

    private fun animateSpecialPosterFocus(card: MaterialCardView, hasFocus: Boolean) {
        val scale = if (hasFocus) 1.07f else 1.0f

        // Cancelling first stops an unfinished focus-in animation from fighting the focus-out one
        // when focus moves quickly across cards.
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
     * Converts dp to pixels, truncating toward zero. Example: at density 2.0, 10 dp becomes 20 px;
     * at 1.5, 9 dp becomes 13 px.
     */
    private fun specialDp(value: Int): Int {
        return (value * resources.displayMetrics.density).toInt()
    }

    private fun updateCatalogButtonSelection() {}

    private enum class ContentType {
        LIVE,
        VOD,
        SERIES
    }

    private inner class SpecialPosterAdapter(
        private val onItemFocused: (Movie) -> Unit,
        private val onItemClicked: (Movie) -> Unit
    ) : RecyclerView.Adapter<SpecialPosterAdapter.PosterViewHolder>() {

        private var items: List<Movie> = emptyList()

        fun submitItems(newItems: List<Movie>) {
            items = newItems
            notifyDataSetChanged()
        }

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

        override fun onViewRecycled(holder: PosterViewHolder) {
            // Clearing the Glide request stops a slow load for the old item from landing in a
            // reused view. Scale and elevation are reset because a recycled card may still be
            // mid-animation or enlarged.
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

            fun bind(item: Movie) {
                loadSpecialPoster(poster, item)

                // Listeners are reassigned on every bind so a reused holder reports its current
                // item and not a stale one.
                card.setOnFocusChangeListener { _, hasFocus ->
                    animateSpecialPosterFocus(card, hasFocus)

                    if (hasFocus) {
                        onItemFocused(item)
                    }
                }

                card.setOnClickListener {
                    onItemClicked(item)
                }

                // Only ACTION_DOWN is handled, so one press of DPAD_CENTER or ENTER fires a single
                // click rather than one for down and one for up. Returning true consumes the
                // event.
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

    private inner class SpecialThreeRowsAdapter(
        private val onItemFocused: (Movie) -> Unit,
        private val onItemClicked: (Movie) -> Unit
    ) : RecyclerView.Adapter<SpecialThreeRowsAdapter.RowViewHolder>() {

        private var rows: List<List<Movie>> = listOf(
            emptyList(),
            emptyList(),
            emptyList()
        )

        /**
         * Deals items round-robin by index, so rows differ in length by at most one. Example: 7
         * items give rows of 3, 2 and 2, and item 4 lands in the first row. Empty input yields
         * three empty rows, and the outer list always has exactly three entries.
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

                // With no clipping on the children or the padding, a focused card scaled to 1.07
                // can draw past the row's edges.
                clipChildren = false
                clipToPadding = false
                overScrollMode = View.OVER_SCROLL_NEVER
                // The row itself never takes focus, and FOCUS_AFTER_DESCENDANTS hands D-pad focus
                // to its poster cards.
                isFocusable = false
                descendantFocusability =
                    ViewGroup.FOCUS_AFTER_DESCENDANTS

                setPadding(
                    specialDp(4),
                    specialDp(2),
                    specialDp(12),
                    specialDp(2)
                )

                // Removing the item animator stops change animations from clashing with the manual
                // focus scaling when notifyDataSetChanged rebinds cards.
                itemAnimator = null
            }

            return RowViewHolder(recycler)
        }

        override fun onBindViewHolder(holder: RowViewHolder, position: Int) {
            holder.bind(rows[position])
        }

        fun requestFirstItemFocus(parentRecycler: RecyclerView) {
            // Returns null while row 0 is not laid out or attached, and then no focus is
            // requested.
            val firstRowHolder =
                parentRecycler.findViewHolderForAdapterPosition(0) as? RowViewHolder

            firstRowHolder?.requestFirstFocus()
        }

        override fun getItemCount(): Int = rows.size

        inner class RowViewHolder(
            private val recycler: RecyclerView
        ) : RecyclerView.ViewHolder(recycler) {

            /**
             * Each row owns its own poster adapter, created once per holder and reused across
             * binds.
             */
            private val posterAdapter = SpecialPosterAdapter(
                onItemFocused = onItemFocused,
                onItemClicked = onItemClicked
            )

            init {
                recycler.adapter = posterAdapter
            }

            fun bind(items: List<Movie>) {
                posterAdapter.submitItems(items)
                // A rebound row may have been scrolled in an earlier binding, so it is reset to
                // its first poster.
                recycler.scrollToPosition(0)
            }

            fun requestFirstFocus() {
                // Posting waits for the row's pending layout, since the first poster holder may
                // not exist yet. If it still does not exist, nothing is focused.
                recycler.post {
                    val firstHolder =
                        recycler.findViewHolderForAdapterPosition(0)

                    firstHolder?.itemView?.requestFocus()
                }
            }
        }
    }

}
