package com.ixrivik.player.ui.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ixrivik.player.MovieAdapter
import com.ixrivik.player.R
import com.ixrivik.player.models.Category
import com.ixrivik.player.models.Movie

/**
 * Vertical list of the home rows: each row is a category title over a horizontal MovieAdapter of
 * its items, in the compact home cards.
 */
class CategoryAdapter(
    private var categories: List<Pair<Category, List<Movie>>>,
    private val onMovieClick: (Movie) -> Unit,
    private val onMovieFocused: (Movie) -> Unit
) : RecyclerView.Adapter<CategoryAdapter.CategoryViewHolder>() {

    /**
     * Only the row whose categoryId equals this gets the premium-channel card style.
     */
    companion object {
        private const val PREMIUM_CHANNELS_ID = "home_premium_channels"
    }

    // One pool for every row, so cards scrolled out of one row are reused by the next.
    private val sharedPool = RecyclerView.RecycledViewPool()

    /**
     * Every row is rebuilt, since rows are keyed by position and their contents change together.
     */
    fun updateData(newCategories: List<Pair<Category, List<Movie>>>) {
        categories = newCategories
        notifyDataSetChanged()
    }

    /**
     * Focuses the first card of the first row. Posted so it runs after the rows are laid out; does
     * nothing while the list is empty.
     */
    fun requestFocusAtFirstMovie(recyclerView: RecyclerView) {
        if (categories.isEmpty()) return

        recyclerView.scrollToPosition(0)
        // The outer list scrolls to the top first, and the post waits for row 0 to be bound. If it
        // is still not bound, nothing gets focus.
        recyclerView.post {
            val row = recyclerView.findViewHolderForAdapterPosition(0) as? CategoryViewHolder
                ?: return@post

            row.items.scrollToPosition(0)
            // The inner post waits the same way for the row's first card to exist before focusing
            // it.
            row.items.post {
                row.items.findViewHolderForAdapterPosition(0)?.itemView?.requestFocus()
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CategoryViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_category_row, parent, false)

        return CategoryViewHolder(view)
    }

    override fun onBindViewHolder(holder: CategoryViewHolder, position: Int) {
        val (category, movies) = categories[position]

        holder.title.text = category.categoryName

        // The adapter is made per bind because the premium zoom depends on the row's category.
        holder.items.adapter = MovieAdapter(
            onMovieSelected = onMovieClick,
            onMovieFocused = onMovieFocused,
            useHomeCompact = true,
            isPremiumHomeChannel = category.categoryId == PREMIUM_CHANNELS_ID
        ).also { it.updateList(movies) }
    }

    override fun getItemCount(): Int = categories.size

    /**
     * Inner, so each row can use the adapter's shared pool. The horizontal layout manager and the
     * pool are set once per holder, not on every bind.
     */
    inner class CategoryViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val title: TextView = itemView.findViewById(R.id.tvCategoryTitle)
        val items: RecyclerView = itemView.findViewById<RecyclerView>(R.id.rvItemsList).apply {
            layoutManager = LinearLayoutManager(itemView.context, RecyclerView.HORIZONTAL, false)
            setRecycledViewPool(sharedPool)
            itemAnimator = null
        }
    }
}
