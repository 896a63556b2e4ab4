/*
 * Shows sports events in a horizontal RecyclerView as columns of three cards, built for D-pad
 * navigation. submitItems splits the flat event list into chunks of three, and onCreateViewHolder
 * builds a vertical LinearLayout holding three card views. bind then fills or hides each card.
 * Each card's key listener moves focus within its column, across columns by scrolling and then
 * requesting focus after a delay, or hands off upward through onNavigateUp. Focus and click
 * callbacks report the selected event to the caller.
 */
package com.ixrivik.player.sports

import android.graphics.Color
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.core.view.isVisible
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.ixrivik.player.R
import com.ixrivik.player.databinding.ItemSportsEventBinding

class SportsHomeAdapter(
    private val onItemFocused: (SportsEvent) -> Unit = {},
    private val onItemClicked: (SportsEvent) -> Unit = {},
    private val onNavigateUp: () -> Unit = {}
) : RecyclerView.Adapter<SportsHomeAdapter.SportsColumnViewHolder>() {

    // Each adapter item is a vertical column of up to three events.
    private val columns = mutableListOf<List<SportsEvent>>()

    // Replaces all data. chunked(3) turns, for example, 7 events into columns of 3, 3 and 1, and
    // notifyDataSetChanged rebinds every holder.
    fun submitItems(newItems: List<SportsEvent>) {
        columns.clear()
        columns.addAll(newItems.chunked(3))
        notifyDataSetChanged()
    }

    fun clear() {
        submitItems(emptyList())
    }

    // Returns at once when there are no columns. Otherwise the work is posted so it runs after
    // pending layout; if position 0 has no holder yet, a second attempt runs once, 120 ms later,
    // and nothing happens if that one also finds no holder.
    fun requestFirstItemFocus(recyclerView: RecyclerView) {
        if (columns.isEmpty()) return
        recyclerView.post {
            val firstHolder = recyclerView.findViewHolderForAdapterPosition(0) as? SportsColumnViewHolder
            if (firstHolder != null) {
                firstHolder.requestRowFocus(0)
                return@post
            }

            // Holder not laid out yet: scroll there and retry once.
            recyclerView.scrollToPosition(0)
            recyclerView.postDelayed({
                val lateHolder = recyclerView.findViewHolderForAdapterPosition(0) as? SportsColumnViewHolder
                lateHolder?.requestRowFocus(0)
            }, 120L)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SportsColumnViewHolder {
        val container = LinearLayout(parent.context).apply {
            orientation = LinearLayout.VERTICAL
            // Leaves a 10 dp gap before the next column.
            layoutParams = RecyclerView.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply { marginEnd = dp(parent, 10) }
            // Unclipped children let a focused card, which scales to 1.035×, draw past the
            // column's bounds. The column itself never takes focus: FOCUS_AFTER_DESCENDANTS sends
            // focus to the cards inside it.
            clipChildren = false
            clipToPadding = false
            isFocusable = false
            descendantFocusability = ViewGroup.FOCUS_AFTER_DESCENDANTS
        }

        val inflater = LayoutInflater.from(parent.context)
        // Exactly three card views are built for every holder, whatever the size of the column, so
        // any holder can be reused for any column. If the inflated root has no layout params,
        // wrap-content LinearLayout params are created so the 6 dp bottom margin still applies.
        val bindings = MutableList(3) {
            val binding = ItemSportsEventBinding.inflate(inflater, container, false)
            val lp = binding.root.layoutParams
                ?: LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                )
            if (lp is LinearLayout.LayoutParams) {
                lp.bottomMargin = dp(parent, 6)
                binding.root.layoutParams = lp
            }
            container.addView(binding.root)
            binding
        }
        return SportsColumnViewHolder(container, bindings)
    }

    override fun onBindViewHolder(holder: SportsColumnViewHolder, position: Int) {
        holder.bind(columns[position])
    }

    override fun getItemCount() = columns.size

    inner class SportsColumnViewHolder(
        private val column: LinearLayout,
        private val bindings: List<ItemSportsEventBinding>
    ) : RecyclerView.ViewHolder(column) {

        /**
         * Empty slots in a short last column become INVISIBLE rather than GONE, so the column
         * keeps its three-card height. They also become unfocusable, so D-pad focus cannot land on
         * them.
         */
        fun bind(columnItems: List<SportsEvent>) {
            bindings.forEachIndexed { rowIndex, binding ->
                val item = columnItems.getOrNull(rowIndex)
                if (item == null) {
                    binding.root.visibility = View.INVISIBLE
                    binding.root.isFocusable = false
                    binding.root.isClickable = false
                } else {
                    binding.root.visibility = View.VISIBLE
                    binding.root.isFocusable = true
                    binding.root.isFocusableInTouchMode = false
                    binding.root.isClickable = true
                    bindEvent(binding, item, rowIndex)
                }
            }
        }

        /**
         * Focuses the requested row if its card is visible, and otherwise the first visible card.
         * For example, row 2 in a one-event column focuses row 0. If no card is visible, nothing
         * is focused.
         */
        fun requestRowFocus(rowIndex: Int) {
            val targetBinding = bindings.getOrNull(rowIndex)
            if (targetBinding?.root?.visibility == View.VISIBLE) {
                targetBinding.root.requestFocus()
                return
            }

            bindings.firstOrNull { it.root.visibility == View.VISIBLE }?.root?.requestFocus()
        }

        private fun bindEvent(binding: ItemSportsEventBinding, item: SportsEvent, rowIndex: Int) {
            // Falls back to the league's sourceName, then to "DEPORTE" when both are blank.
            binding.tvSportsLeague.text = item.league.name.ifBlank {
                item.league.sourceName?.takeIf { it.isNotBlank() } ?: "DEPORTE"
            }
            binding.tvSportsHomeTeam.text = item.homeTeam.name.ifBlank { "Local" }
            binding.tvSportsAwayTeam.text = item.awayTeam.name.ifBlank { "Visitante" }
            binding.tvSportsScore.text = item.scoreOrVs
            binding.tvSportsStatus.text = item.safeStatusLabel
            // With neither a time nor a detail, the joined text is empty and the view is hidden.
            binding.tvSportsDetail.text = listOfNotNull(
                item.safeDisplayTime.takeIf { it.isNotBlank() },
                item.statusDetail?.takeIf { it.isNotBlank() }
            ).joinToString("  •  ")
            binding.tvSportsDetail.isVisible = binding.tvSportsDetail.text.isNotBlank()

            loadBadge(item.homeTeam.badge, binding.imgSportsHomeBadge)
            loadBadge(item.awayTeam.badge, binding.imgSportsAwayBadge)

            applyStatusStyle(binding, item)

            binding.root.setOnClickListener { onItemClicked(item) }
            // Only ACTION_DOWN is handled; key-up and unmatched keys return false and go to
            // default handling. UP always consumes the key, calling onNavigateUp from row 0. DOWN
            // from the last visible card returns false.
            binding.root.setOnKeyListener { _, keyCode, event ->
                if (event.action != KeyEvent.ACTION_DOWN) return@setOnKeyListener false
                when (keyCode) {
                    KeyEvent.KEYCODE_DPAD_CENTER,
                    KeyEvent.KEYCODE_ENTER -> {
                        onItemClicked(item)
                        true
                    }
                    KeyEvent.KEYCODE_DPAD_LEFT -> focusAdjacentColumn(rowIndex, -1)
                    KeyEvent.KEYCODE_DPAD_RIGHT -> focusAdjacentColumn(rowIndex, 1)
                    KeyEvent.KEYCODE_DPAD_DOWN -> {
                        val nextDown = bindings.getOrNull(rowIndex + 1)
                        if (nextDown?.root?.visibility == View.VISIBLE) {
                            nextDown.root.requestFocus()
                            true
                        } else false
                    }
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
            // On gaining focus the card scales to 103.5% over 120 ms, gets a 2 dp white stroke and
            // reports onItemFocused. Losing focus restores scale 1 and a 1 dp stroke in the
            // default color.
            binding.root.setOnFocusChangeListener { view, hasFocus ->
                view.animate()
                    .scaleX(if (hasFocus) 1.035f else 1f)
                    .scaleY(if (hasFocus) 1.035f else 1f)
                    .setDuration(120L)
                    .start()
                binding.cardSports.strokeWidth = if (hasFocus) dp(view, 2) else dp(view, 1)
                binding.cardSports.strokeColor = if (hasFocus) Color.WHITE else Color.parseColor("#3AFFFFFF")
                if (hasFocus) onItemFocused(item)
            }
        }

        /**
         * direction is -1 for left and +1 for right, and the target keeps the same row index.
         * itemCount is the adapter's count. The method returns true as soon as a scroll starts,
         * even though focus moves 70 ms later. It returns false past either end or when this
         * holder is detached; for example, pressing right at position 4 of 5 columns targets 5,
         * which is out of range.
         */
        private fun focusAdjacentColumn(rowIndex: Int, direction: Int): Boolean {
            val recyclerView = itemView.parent as? androidx.recyclerview.widget.RecyclerView ?: return false
            val currentPosition = bindingAdapterPosition
            if (currentPosition == androidx.recyclerview.widget.RecyclerView.NO_POSITION) return false

            val targetPosition = currentPosition + direction
            if (targetPosition !in 0 until itemCount) return false

            recyclerView.smoothScrollToPosition(targetPosition)
            recyclerView.postDelayed({
                requestTargetFocus(recyclerView, targetPosition, rowIndex)
            }, 70L)
            return true
        }

        /**
         * Focus lands through requestRowFocus, so row 2 moving into a one-event column falls back
         * to row 0. The retry runs once after 90 ms, and nothing happens if the holder is still
         * missing.
         */
        private fun requestTargetFocus(
            recyclerView: androidx.recyclerview.widget.RecyclerView,
            targetPosition: Int,
            rowIndex: Int
        ) {
            val targetHolder = recyclerView.findViewHolderForAdapterPosition(targetPosition) as? SportsColumnViewHolder
            if (targetHolder != null) {
                targetHolder.requestRowFocus(rowIndex)
                return
            }

            // Target column not laid out yet: jump to it and retry once.
            recyclerView.scrollToPosition(targetPosition)
            recyclerView.postDelayed({
                val retryHolder = recyclerView.findViewHolderForAdapterPosition(targetPosition) as? SportsColumnViewHolder
                retryHolder?.requestRowFocus(rowIndex)
            }, 90L)
        }
    }

    // Each load is bound to its ImageView, and the logo shows while loading and when a load fails.
    private fun loadBadge(url: String?, target: ImageView) {
        Glide.with(target)
            .load(url)
            .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
            .fitCenter()
            .placeholder(R.drawable.logo_ixrivik)
            .error(R.drawable.logo_ixrivik)
            .into(target)
    }

    // Status matching is case-insensitive; any status not listed, including a blank one, gets the
    // last tint.
    private fun applyStatusStyle(binding: ItemSportsEventBinding, item: SportsEvent) {
        val color = when (item.status.lowercase()) {
            "live" -> Color.parseColor("#B91C1C")
            "finished" -> Color.parseColor("#374151")
            "cancelled", "postponed" -> Color.parseColor("#92400E")
            else -> Color.parseColor("#6D28D9")
        }
        binding.tvSportsStatus.backgroundTintList = android.content.res.ColorStateList.valueOf(color)
    }

    // Converts dp to pixels by screen density, truncating. For example, 10 dp at density 2.625
    // gives 26 px.
    private fun dp(view: View, value: Int): Int {
        return (value * view.resources.displayMetrics.density).toInt()
    }
}
