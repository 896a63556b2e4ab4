/*
 * Binds lists of SearchItem into item_search rows through ListAdapter, which diffs each submitted
 * list with SearchDiffCallback. Each bind sets the title, hides a blank subtitle, starts a Glide
 * load for the picture and attaches the click handler. Recycling a row cancels its load.
 */
package com.ixrivik.player.ui.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.ixrivik.player.R
import com.ixrivik.player.models.SearchItem

/**
 * Search results: one row per channel, movie or series with its picture, title and subtitle.
 * Focus is shown by the row's selector background.
 */
class SearchAdapter(
    private val onItemClick: (SearchItem) -> Unit
) : ListAdapter<SearchItem, SearchAdapter.SearchViewHolder>(SearchDiffCallback()) {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SearchViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_search, parent, false)

        return SearchViewHolder(view)
    }

    override fun onBindViewHolder(holder: SearchViewHolder, position: Int) {
        val item = getItem(position)

        holder.title.text = item.title
        holder.subtitle.text = item.subtitle
        // Blank includes whitespace-only text; GONE frees the view's space in the layout, unlike
        // INVISIBLE.
        holder.subtitle.visibility = if (item.subtitle.isBlank()) View.GONE else View.VISIBLE

        // A missing or failing picture shows the app logo.
        Glide.with(holder.poster)
            .load(item.imageUrl?.takeIf { it.isNotBlank() })
            .fitCenter()
            .placeholder(R.drawable.logo_ixrivik)
            .error(R.drawable.logo_ixrivik)
            .into(holder.poster)

        // The lambda captures the item of this bind, so a reused row reports its newest item.
        holder.itemView.setOnClickListener { onItemClick(item) }
    }

    override fun onViewRecycled(holder: SearchViewHolder) {
        // Clearing cancels the pending request, so a slow picture cannot land in the row after it
        // shows another item.
        Glide.with(holder.poster).clear(holder.poster)
        super.onViewRecycled(holder)
    }

    class SearchViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val poster: ImageView = itemView.findViewById(R.id.imgPoster)
        val title: TextView = itemView.findViewById(R.id.tvTitle)
        val subtitle: TextView = itemView.findViewById(R.id.tvSubtitle)
    }

    /**
     * Rows match by stableId. Contents compare with data-class equality, which includes the Movie,
     * so any changed field rebinds the row.
     */
    class SearchDiffCallback : DiffUtil.ItemCallback<SearchItem>() {
        override fun areItemsTheSame(oldItem: SearchItem, newItem: SearchItem): Boolean =
            oldItem.stableId == newItem.stableId

        override fun areContentsTheSame(oldItem: SearchItem, newItem: SearchItem): Boolean =
            oldItem == newItem
    }
}
