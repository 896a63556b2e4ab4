package com.ixrivik.player

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.StateListDrawable
import android.util.Log
import android.util.StateSet
import android.view.KeyEvent
import android.widget.ListView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.doOnLayout
import androidx.lifecycle.lifecycleScope
import com.ixrivik.player.databinding.ActivityHomeBinding
import com.ixrivik.player.models.Category
import com.ixrivik.player.models.Movie
import com.ixrivik.player.ui.adapters.CategoryAdapter
import com.ixrivik.player.ui.dialogs.MovieDetailsDialog
import com.ixrivik.player.ui.dialogs.SeriesDetailsDialog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainActivity : AppCompatActivity(), MovieDetailsDialog.Listener, SeriesDetailsDialog.Listener {

    enum class ContentType {
        LIVE,
        VOD,
        SERIES
    }

    private lateinit var binding: ActivityHomeBinding
    private lateinit var categoryAdapter: CategoryAdapter

    private var showingHome = false
    private var showingCatalog = false
    private var showingFavorites = false
    private var showingContinueWatching = false

    private lateinit var currentType: ContentType

    private fun configureCatalogDialogFocus(dialog: AlertDialog) {
        val listView = dialog.listView ?: return

        val density = resources.displayMetrics.density

        // StateListDrawable picks the first matching state, so pressed and focused must stay above
        // selected, and the wildcard must stay last or it would match everything.
        val selector = StateListDrawable().apply {
            addState(
                intArrayOf(android.R.attr.state_pressed),
                roundedDrawable(
                    density = density,
                    color = Color.parseColor("#7C3AED"),
                    strokeColor = Color.WHITE
                )
            )

            addState(
                intArrayOf(android.R.attr.state_focused),
                roundedDrawable(
                    density = density,
                    color = Color.parseColor("#7C3AED"),
                    strokeColor = Color.WHITE
                )
            )

            addState(
                intArrayOf(android.R.attr.state_selected),
                roundedDrawable(
                    density = density,
                    color = Color.parseColor("#6D28D9"),
                    strokeColor = Color.parseColor("#A78BFA")
                )
            )

            addState(
                StateSet.WILD_CARD,
                roundedDrawable(
                    density = density,
                    color = Color.TRANSPARENT
                )
            )
        }

        with(listView) {
            this.selector = selector
            isDrawSelectorOnTop = false

            divider = ColorDrawable(Color.parseColor("#22FFFFFF"))
            dividerHeight = configureCatalogDialogFocusDp(density, 1)

            isFocusable = true
            // Not focusable in touch mode, so touch input does not leave a focus highlight; focus
            // is meant for D-pad use only.
            isFocusableInTouchMode = false
            choiceMode = ListView.CHOICE_MODE_SINGLE

            // D-pad navigation wraps around at both ends of the list
            setOnKeyListener { _, keyCode, event ->
                if (event.action != KeyEvent.ACTION_DOWN) return@setOnKeyListener false
                // An empty list has no position to wrap to; returning false leaves the key to
                // default handling.
                if (count <= 0) return@setOnKeyListener false

                // With nothing selected, selectedItemPosition is negative, so the wrap starts from
                // 0: down then goes to 1, up goes to count - 1.
                val current = selectedItemPosition.takeIf { it >= 0 } ?: 0

                when (keyCode) {
                    KeyEvent.KEYCODE_DPAD_DOWN -> {
                        setSelection(if (current < count - 1) current + 1 else 0)
                        true
                    }

                    KeyEvent.KEYCODE_DPAD_UP -> {
                        setSelection(if (current > 0) current - 1 else count - 1)
                        true
                    }

                    else -> false
                }
            }

            // Deferred with post so the selection and focus land after the dialog has laid out its
            // list; setting them earlier would be overwritten or ignored.
            post {
                setSelection(0)
                requestFocus()
            }
        }
    }

    private fun roundedDrawable(
        density: Float,
        color: Int,
        strokeColor: Int? = null
    ): GradientDrawable {
        return GradientDrawable().apply {
            cornerRadius = configureCatalogDialogFocusDp(density, 10).toFloat()
            setColor(color)

            if (strokeColor != null) {
                setStroke(
                    configureCatalogDialogFocusDp(density, 2),
                    strokeColor
                )
            }
        }
    }

    /**
     * Converts dp to pixels by truncating; at density 2.75, 10 dp gives 27 px and 1 dp gives 2 px.
     */
    private fun configureCatalogDialogFocusDp(density: Float, value: Int): Int {
        return (value * density).toInt()
    }

    private fun showCatalogTypeSelector() {
        val options = arrayOf("Películas", "Series")

        val dialog = AlertDialog.Builder(this)
            .setTitle("Catálogo")
            .setItems(options) { _, which ->
                val type = when (which) {
                    0 -> ContentType.VOD
                    1 -> ContentType.SERIES
                    else -> return@setItems
                }

                showCatalogCategorySelector(type)
            }
            .create()

        dialog.setOnShowListener {
            configureCatalogDialogFocus(dialog)
        }

        dialog.show()
    }

    private fun showCatalogCategorySelector(type: ContentType) {
        showLoading(true)

        // The loading indicator is turned off on every exit: the empty-items return, before the
        // dialog, and in the catch block.
        lifecycleScope.launch {
            try {
                // Items are fetched first and the category call is skipped entirely when there are
                // none.
                val allMovies = withContext(Dispatchers.IO) {
                    streams(type)
                }

                if (allMovies.isEmpty()) {
                    showLoading(false)
                    Toast.makeText(this@MainActivity, "No se encontró contenido disponible", Toast.LENGTH_SHORT).show()
                    return@launch
                }

                val serverCategories = withContext(Dispatchers.IO) {
                    serverCategories(type)
                }

                // When the server returns no categories, they are rebuilt from the fetched items
                // so the selector still has entries.
                val categories = serverCategories.ifEmpty { buildLocalCategories(allMovies) }

                showLoading(false)

                // A null or blank categoryId counts as "uncategorized"; the same fallback is used
                // in showCatalogSelection, and both must match for filtering to agree with this
                // list.
                val categoryUsedByMovies = allMovies
                    .map { movie ->
                        movie.categoryId?.takeIf { it.isNotBlank() } ?: "uncategorized"
                    }
                    .toSet()

                val orderedCategories = mutableListOf<Category>()

                // Only categories that at least one item uses are offered, keeping the server
                // order.
                orderedCategories += categories.filter { category ->
                    category.categoryId in categoryUsedByMovies
                }

                val knownCategoryIds = categories
                    .map { it.categoryId }
                    .toSet()

                // Movies whose category is not among the known ones go into a synthetic "OTROS" bucket
                val hasOtherCategory = allMovies.any { movie ->
                    val categoryId = movie.categoryId?.takeIf { it.isNotBlank() } ?: "uncategorized"
                    categoryId !in knownCategoryIds
                }

                if (hasOtherCategory) {
                    // The synthetic id is matched in showCatalogSelection, where it selects items
                    // whose category is not in this list; the two strings must stay identical.
                    orderedCategories += Category(
                        categoryId = "__IXRIVIK_OTHER__",
                        categoryName = "OTROS"
                    )
                }

                // Reached only when no item maps to a known category and none falls outside them,
                // which cannot happen for a non-empty item list; loading is already hidden above.
                if (orderedCategories.isEmpty()) {
                    Toast.makeText(this@MainActivity, "No se encontraron categorías", Toast.LENGTH_SHORT).show()
                    return@launch
                }

                // Index 0 is "Todas", so dialog position which maps to orderedCategories[which -
                // 1].
                val options = listOf("Todas") + orderedCategories.map { it.categoryName }

                val dialog = AlertDialog.Builder(this@MainActivity)
                    .setTitle(
                        if (type == ContentType.VOD) {
                            "Catálogo de películas"
                        } else {
                            "Catálogo de series"
                        }
                    )
                    .setItems(options.toTypedArray()) { _, which ->
                        if (which == 0) {
                            showCatalogSelection(
                                type = type,
                                allMovies = allMovies,
                                categories = orderedCategories,
                                category = null
                            )
                        } else {
                            showCatalogSelection(
                                type = type,
                                allMovies = allMovies,
                                categories = orderedCategories,
                                category = orderedCategories[which - 1]
                            )
                        }
                    }
                    .create()

                dialog.setOnShowListener {
                    configureCatalogDialogFocus(dialog)
                }

                dialog.show()
            } catch (e: Exception) {
                showLoading(false)
                Log.e("IXRIVIK_CATALOG_FILTER", "Error cargando catálogo por categorías", e)
                Toast.makeText(this@MainActivity, "No se pudo abrir el catálogo", Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun showCatalogSelection(
        type: ContentType,
        allMovies: List<Movie>,
        categories: List<Category>,
        category: Category?
    ) {
        showStandardContentArea()

        // Exactly one view flag is set to true here, so the view state stays mutually exclusive.
        showingFavorites = false
        showingContinueWatching = false
        showingCatalog = true
        showingHome = false
        currentType = type

        updateCatalogButtonSelection()

        // A null category means "Todas": all items are kept and later grouped into rows per
        // category.
        val filteredByCategory = if (category == null) {
            allMovies
        } else {
            allMovies.filter { movie ->
                val movieCategoryId = movie.categoryId?.takeIf { it.isNotBlank() } ?: "uncategorized"

                if (category.categoryId == "__IXRIVIK_OTHER__") {
                    // The known ids are those passed in, which include the "__IXRIVIK_OTHER__"
                    // entry itself; a real item whose categoryId has that exact value would not
                    // appear under OTROS.
                    val knownIds = categories
                        .map { it.categoryId }
                        .toSet()

                    movieCategoryId !in knownIds
                } else {
                    movieCategoryId == category.categoryId
                }
            }
        }

        // The health filter runs after the category filter, so the count shown in tvHeroMetadata
        // is the number of items after both filters.
        val safeItems = filterContentByHealth(
            type = type,
            list = filteredByCategory
        )

        val rows = if (category == null) {
            mapStreamsByCategory(
                categories = categories,
                list = safeItems
            )
        } else {
            // A single selected category gives at most one row; with no items left, no row is
            // shown and the empty toast below fires.
            if (safeItems.isEmpty()) {
                emptyList()
            } else {
                listOf(category to safeItems)
            }
        }

        categoryAdapter.updateData(rows)

        binding.tvHeroLabel.text = "CATÁLOGO"

        val categoryTitle = category?.categoryName ?: "Todas"

        binding.tvHeroTitle.text =
            if (type == ContentType.VOD) {
                "Películas · $categoryTitle"
            } else {
                "Series · $categoryTitle"
            }

        binding.tvHeroMetadata.text = "${safeItems.size} títulos"

        binding.tvHeroDescription.text =
            if (category == null) {
                "Explora todas las categorías disponibles."
            } else {
                "Mostrando contenido de $categoryTitle."
            }

        updateRandomHero(
            movies = safeItems,
            type = type
        )

        if (rows.isEmpty()) {
            Toast.makeText(this, "No hay contenido disponible en esta categoría", Toast.LENGTH_SHORT).show()
        } else {
            // The nested post and doOnLayout wait for the adapter's new rows to be laid out before
            // focusing the first item; focusing earlier would target views that do not exist yet.
            binding.rvHomeRows.scrollToPosition(0)
            binding.rvHomeRows.post {
                binding.root.doOnLayout {
                    binding.rvHomeRows.post {
                        categoryAdapter.requestFocusAtFirstMovie(binding.rvHomeRows)
                    }
                }
            }
        }

        Log.d(
            "IXRIVIK_CATALOG_FILTER",
            "type=${type.name} | category=$categoryTitle | items=${safeItems.size}"
        )
    }
}
