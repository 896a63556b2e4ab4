/*
 * Turns a flat list of sports events into columns of up to two stacked event cards and shows them
 * in a RecyclerView, one column per adapter position. submitItems splits the list into pairs and
 * stores them in columns, which getItemCount and onBindViewHolder both read. Each holder is a
 * LinearLayout built in code with two inflated cards, filled or hidden by bind. D-pad key
 * listeners on the cards move focus down a column, to the neighbouring column after scrolling to
 * it, or out through onNavigateUp from the top row. Focus, click and upward-exit events go to the
 * constructor callbacks.
 */
package com.ixrivik.player.sports

import android.content.res.ColorStateList
import android.graphics.Color
import android.util.Log
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.google.android.material.card.MaterialCardView
import com.ixrivik.player.R
import com.ixrivik.player.databinding.ItemSportsEventBinding

/**
 * Every callback defaults to a no-op, so a caller can pass only the ones it needs.
 */
class SportsHomeMobileAdapter(
    private val onItemFocused: (SportsEvent) -> Unit = {},
    private val onItemClicked: (SportsEvent) -> Unit = {},
    private val onNavigateUp: () -> Unit = {}
) : RecyclerView.Adapter<SportsHomeMobileAdapter.SportsColumnViewHolder>() {

    // Each entry is one adapter position holding one or two events, and only the last entry can
    // hold one; for example 5 events become sizes [2, 2, 1] and getItemCount returns 3.
    private val columns = mutableListOf<List<SportsEvent>>()

    // Replaces all content rather than merging, so the previous columns are discarded before the
    // new ones are built.
    fun submitItems(newItems: List<SportsEvent>) {
        columns.clear()
        // Each column holds up to two events stacked vertically
        newItems.chunked(2).forEach { columns.add(it) }

        Log.d(
            "IXRIVIK_SPORTS",
            "MOBILE SUBMIT | eventos=${newItems.size} | columnas=${columns.size} | distribucion=${columns.joinToString { it.size.toString() }}"
        )

        // A full refresh is used because adding or removing one event can shift which pair every
        // later event falls into.
        notifyDataSetChanged()
    }

    // Routes through submitItems, so itemCount becomes 0 and the adapter refreshes.
    fun clear() {
        submitItems(emptyList())
    }

    // Posting defers the lookup until pending layout has run; if position 0 has no attached holder
    // it scrolls there and retries once after 120 ms, and does nothing if the holder is still
    // missing.
    fun requestFirstItemFocus(recyclerView: RecyclerView) {
        // With no columns there is no position 0 to scroll to or focus.
        if (columns.isEmpty()) return

        recyclerView.post {
            val firstHolder = recyclerView.findViewHolderForAdapterPosition(0) as? SportsColumnViewHolder

            if (firstHolder != null) {
                firstHolder.requestRowFocus(0)
                return@post
            }

            recyclerView.scrollToPosition(0)

            recyclerView.postDelayed({
                (recyclerView.findViewHolderForAdapterPosition(0) as? SportsColumnViewHolder)
                    ?.requestRowFocus(0)
            }, 120L)
        }
    }

    // Both rows are always inflated whatever the column holds, so any holder can be bound to any
    // column, including a one-event last column.
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SportsColumnViewHolder {
        val context = parent.context

        val column = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            layoutParams = RecyclerView.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply {
                marginEnd = parent.dp(10)
            }
            // Lets a card scaled up on focus draw past the column's bounds.
            clipChildren = false
            clipToPadding = false
            // The column never takes focus itself; FOCUS_AFTER_DESCENDANTS gives its cards the
            // first chance.
            isFocusable = false
            descendantFocusability = ViewGroup.FOCUS_AFTER_DESCENDANTS
        }

        val inflater = LayoutInflater.from(context)
        val bindings = ArrayList<ItemSportsEventBinding>(2)

        repeat(2) {
            val binding = ItemSportsEventBinding.inflate(inflater, column, false)

            // Inflating with the column as parent but not attached gives the root LinearLayout
            // params from the layout file; the WRAP_CONTENT fallback covers a null value, and the
            // bottom margin is set only on LinearLayout params, e.g. 6 dp at density 2.0 gives 12
            // px.
            binding.root.layoutParams = (binding.root.layoutParams
                ?: LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                )).apply {
                if (this is LinearLayout.LayoutParams) {
                    bottomMargin = parent.dp(6)
                }
            }

            column.addView(binding.root)
            bindings.add(binding)
        }

        Log.d("IXRIVIK_SPORTS", "MOBILE CREATE HOLDER | bindings=${bindings.size}")

        return SportsColumnViewHolder(column, bindings)
    }

    override fun onBindViewHolder(holder: SportsColumnViewHolder, position: Int) {
        Log.d(
            "IXRIVIK_SPORTS",
            "MOBILE BIND COLUMN | position=$position | eventos=${columns[position].size}"
        )

        holder.bind(columns[position])
    }

    override fun getItemCount(): Int = columns.size

    // The bindings list keeps row order, so a list index is the row index used by every focus
    // method below.
    inner class SportsColumnViewHolder(
        private val column: LinearLayout,
        private val bindings: List<ItemSportsEventBinding>
    ) : RecyclerView.ViewHolder(column) {

        fun bind(items: List<SportsEvent>) {
            bindings.forEachIndexed { rowIndex, binding ->
                val event = items.getOrNull(rowIndex)

                // INVISIBLE keeps the empty row's space in the column, and with focus turned off
                // D-pad moves and requestRowFocus skip it.
                if (event == null) {
                    binding.root.visibility = View.INVISIBLE
                    binding.root.isFocusable = false
                    binding.root.isClickable = false

                    Log.d(
                        "IXRIVIK_SPORTS",
                        "MOBILE ROW VACIA | column=$bindingAdapterPosition | row=$rowIndex"
                    )
                } else {
                    binding.root.visibility = View.VISIBLE
                    binding.root.isFocusable = true
                    // With touch-mode focus off, a tap clicks the card without first giving it
                    // focus.
                    binding.root.isFocusableInTouchMode = false
                    binding.root.isClickable = true

                    Log.d(
                        "IXRIVIK_SPORTS",
                        "MOBILE BIND EVENT | column=$bindingAdapterPosition | row=$rowIndex | " +
                            "id=${event.id} | home=${event.homeTeam.name} | away=${event.awayTeam.name}"
                    )

                    bindEvent(binding, event, rowIndex)

                    // Queued on the view so it runs after the current bind, when width, height and
                    // text have had a chance to be set.
                    binding.root.post {
                        Log.d(
                            "IXRIVIK_SPORTS",
                            "MOBILE CARD DIAG | " +
                                "column=$bindingAdapterPosition | row=$rowIndex | " +
                                "rootVisible=${binding.root.visibility == View.VISIBLE} | " +
                                "rootShown=${binding.root.isShown} | " +
                                "rootWidth=${binding.root.width} | rootHeight=${binding.root.height} | " +
                                "rootMeasuredWidth=${binding.root.measuredWidth} | " +
                                "rootMeasuredHeight=${binding.root.measuredHeight} | " +
                                "cardVisible=${binding.cardSports.visibility == View.VISIBLE} | " +
                                "cardShown=${binding.cardSports.isShown} | " +
                                "cardWidth=${binding.cardSports.width} | cardHeight=${binding.cardSports.height} | " +
                                "leagueVisible=${binding.tvSportsLeague.visibility == View.VISIBLE} | " +
                                "leagueShown=${binding.tvSportsLeague.isShown} | " +
                                "leagueText=${binding.tvSportsLeague.text} | " +
                                "homeVisible=${binding.tvSportsHomeTeam.visibility == View.VISIBLE} | " +
                                "homeShown=${binding.tvSportsHomeTeam.isShown} | " +
                                "homeText=${binding.tvSportsHomeTeam.text} | " +
                                "awayVisible=${binding.tvSportsAwayTeam.visibility == View.VISIBLE} | " +
                                "awayShown=${binding.tvSportsAwayTeam.isShown} | " +
                                "awayText=${binding.tvSportsAwayTeam.text} | " +
                                "scoreVisible=${binding.tvSportsScore.visibility == View.VISIBLE} | " +
                                "scoreShown=${binding.tvSportsScore.isShown} | " +
                                "scoreText=${binding.tvSportsScore.text}"
                        )
                    }
                }
            }

            // Logs the column's size and child count once the bind has finished.
            column.post {
                Log.d(
                    "IXRIVIK_SPORTS",
                    "MOBILE COLUMN DIAG | position=$bindingAdapterPosition | " +
                        "shown=${column.isShown} | width=${column.width} | height=${column.height} | " +
                        "children=${column.childCount}"
                )
            }
        }

        /**
         * Tries the exact row first and falls back to the first visible row; moving from row 1
         * into a last column holding one event lands on row 0, and if no row is visible nothing
         * gets focus.
         */
        fun requestRowFocus(rowIndex: Int) {
            val exactCard = bindings.getOrNull(rowIndex)?.root

            if (exactCard != null && exactCard.visibility == View.VISIBLE) {
                exactCard.requestFocus()
                return
            }

            bindings
                .firstOrNull { it.root.visibility == View.VISIBLE }
                ?.root
                ?.requestFocus()
        }

        private fun bindEvent(
            binding: ItemSportsEventBinding,
            item: SportsEvent,
            rowIndex: Int
        ) {
            // Falls back from the league name to a non-blank sourceName, then to the fixed
            // "DEPORTE" label.
            binding.tvSportsLeague.text = item.league.name.ifBlank {
                item.league.sourceName?.takeIf { it.isNotBlank() } ?: "DEPORTE"
            }

            binding.tvSportsHomeTeam.text = item.homeTeam.name.ifBlank { "Local" }
            binding.tvSportsAwayTeam.text = item.awayTeam.name.ifBlank { "Visitante" }

            binding.tvSportsScore.text = item.scoreOrVs
            binding.tvSportsStatus.text = item.safeStatusLabel

            // Joins only the non-blank parts, so a time alone shows without the separator, and two
            // blank parts leave an empty text that the next step hides with GONE.
            binding.tvSportsDetail.text = listOfNotNull(
                item.safeDisplayTime.takeIf { it.isNotBlank() },
                item.statusDetail?.takeIf { it.isNotBlank() }
            ).joinToString("  •  ")

            binding.tvSportsDetail.visibility = if (binding.tvSportsDetail.text.isNullOrBlank()) {
                View.GONE
            } else {
                View.VISIBLE
            }

            loadBadge(item.homeTeam.badge, binding.imgSportsHomeBadge)
            loadBadge(item.awayTeam.badge, binding.imgSportsAwayBadge)

            applyStatusStyle(binding, item)

            // Listeners are set again on every bind so they hold the current item and rowIndex,
            // not those of the event a recycled card showed before.
            binding.root.setOnClickListener {
                onItemClicked(item)
            }

            // Only key-down is acted on; key-up returns false and is left to default handling.
            binding.root.setOnKeyListener { _, keyCode, event ->
                if (event.action != KeyEvent.ACTION_DOWN) {
                    return@setOnKeyListener false
                }

                when (keyCode) {
                    KeyEvent.KEYCODE_DPAD_CENTER,
                    KeyEvent.KEYCODE_ENTER -> {
                        onItemClicked(item)
                        true
                    }

                    // Left and right return focusAdjacentColumn's result, so at the first or last
                    // column the key goes unconsumed and default focus search can run.
                    KeyEvent.KEYCODE_DPAD_RIGHT -> {
                        focusAdjacentColumn(
                            fromRowIndex = rowIndex,
                            direction = +1
                        )
                    }

                    KeyEvent.KEYCODE_DPAD_LEFT -> {
                        focusAdjacentColumn(
                            fromRowIndex = rowIndex,
                            direction = -1
                        )
                    }

                    // Down moves only within the column; from row 1, or when the row below is
                    // hidden, it returns false.
                    KeyEvent.KEYCODE_DPAD_DOWN -> {
                        bindings.getOrNull(rowIndex + 1)?.root
                            ?.takeIf { it.visibility == View.VISIBLE }
                            ?.let {
                                it.requestFocus()
                                true
                            } ?: false
                    }

                    // Up is always consumed; the top row hands control to the onNavigateUp
                    // callback instead of moving focus.
                    KeyEvent.KEYCODE_DPAD_UP -> {
                        if (rowIndex == 0) {
                            onNavigateUp()
                        } else {
                            requestRowFocus(rowIndex - 1)
                        }

                        true
                    }

                    else -> false
                }
            }

            // On focus gain the card grows to 1.035× over 120 ms and its stroke becomes 2 dp
            // white; on loss both revert, and onItemFocused fires only on gain.
            binding.root.setOnFocusChangeListener { view, hasFocus ->
                view.animate()
                    .scaleX(if (hasFocus) 1.035f else 1.0f)
                    .scaleY(if (hasFocus) 1.035f else 1.0f)
                    .setDuration(120)
                    .start()

                binding.cardSports.strokeWidth = if (hasFocus) {
                    view.dp(2)
                } else {
                    view.dp(1)
                }

                binding.cardSports.strokeColor = if (hasFocus) {
                    Color.WHITE
                } else {
                    Color.parseColor("#3AFFFFFF")
                }

                if (hasFocus) {
                    onItemFocused(item)
                }
            }
        }

        /**
         * Returns true as soon as the scroll and delayed lookups are scheduled, so the key counts
         * as handled even if no holder is later found and focus stays put.
         */
        private fun focusAdjacentColumn(
            fromRowIndex: Int,
            direction: Int
        ): Boolean {
            // Requires the column to be a direct child of the RecyclerView; otherwise the key is
            // not handled.
            val recyclerView = itemView.parent as? RecyclerView ?: return false
            val currentColumn = bindingAdapterPosition

            // The holder has no adapter position while it is being removed or while data changes
            // await layout, so no target column can be computed.
            if (currentColumn == RecyclerView.NO_POSITION) {
                return false
            }

            val targetColumn = currentColumn + direction

            // itemCount is the adapter's count, read through the inner class; with 3 columns,
            // pressing right in column 2 targets 3, which is out of range.
            if (targetColumn !in 0 until itemCount) {
                return false
            }

            recyclerView.smoothScrollToPosition(targetColumn)

            // Give the scroll time to lay out the target column before focusing it
            recyclerView.postDelayed({
                // After 70 ms the smooth scroll may not have attached the target yet; in that case
                // it jumps straight there and looks once more after another 90 ms, keeping the
                // same row index.
                val targetHolder =
                    recyclerView.findViewHolderForAdapterPosition(targetColumn) as? SportsColumnViewHolder

                if (targetHolder != null) {
                    targetHolder.requestRowFocus(fromRowIndex)
                } else {
                    recyclerView.scrollToPosition(targetColumn)

                    recyclerView.postDelayed({
                        (recyclerView.findViewHolderForAdapterPosition(targetColumn)
                            as? SportsColumnViewHolder)
                            ?.requestRowFocus(fromRowIndex)
                    }, 90L)
                }
            }, 70L)

            return true
        }
    }

    // Glide.with(target) ties the request to the view, and into(target) replaces any earlier load
    // on the same ImageView; the logo shows while loading and again if the load fails.
    private fun loadBadge(url: String?, target: ImageView) {
        Glide.with(target)
            .load(url)
            .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
            .fitCenter()
            .placeholder(R.drawable.logo_ixrivik)
            .error(R.drawable.logo_ixrivik)
            .into(target)
    }

    private fun applyStatusStyle(
        binding: ItemSportsEventBinding,
        item: SportsEvent
    ) {
        // Lowercasing makes the match case-insensitive; postponed and cancelled share one colour,
        // and any other status, including an empty one, gets the else colour.
        val color = when (item.status.lowercase()) {
            "live" -> Color.parseColor("#B91C1C")
            "finished" -> Color.parseColor("#374151")
            "postponed",
            "cancelled" -> Color.parseColor("#92400E")
            else -> Color.parseColor("#6D28D9")
        }

        // Tints the label's existing background instead of replacing it.
        binding.tvSportsStatus.backgroundTintList = ColorStateList.valueOf(color)
    }

    // The result is truncated, not rounded: 10 dp at density 2.625 gives 26.25, stored as 26 px.
    private fun View.dp(value: Int): Int {
        return (value * resources.displayMetrics.density).toInt()
    }
}
