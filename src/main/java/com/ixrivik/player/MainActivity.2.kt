package com.ixrivik.player

import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.util.Log
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.button.MaterialButton
import com.ixrivik.player.continuewatching.ContinueItem
import com.ixrivik.player.databinding.ActivityHomeBinding
import com.ixrivik.player.models.Movie
import com.ixrivik.player.sports.SportsEvent
import com.ixrivik.player.sports.SportsHomeAdapter
import com.ixrivik.player.sports.SportsHomeMobileAdapter
import com.ixrivik.player.ui.adapters.CategoryAdapter
import com.ixrivik.player.ui.dialogs.MovieDetailsDialog
import com.ixrivik.player.ui.dialogs.SeriesDetailsDialog

class MainActivity : AppCompatActivity(), MovieDetailsDialog.Listener, SeriesDetailsDialog.Listener {

    private lateinit var categoryAdapter: CategoryAdapter

    private var sportsHomeAdapter: SportsHomeAdapter? = null

    private var sportsHomeMobileAdapter: SportsHomeMobileAdapter? = null

    private lateinit var binding: ActivityHomeBinding
    internal lateinit var serverUrl: String
    internal var username: String? = null
    internal var password: String? = null
    private var showingCatalog: Boolean = false
    private var showingContinueWatching: Boolean = false
    private var showingFavorites: Boolean = false
    private var sportsHeroActive: Boolean = false

    private fun configureNavigationButtons() {
        binding.btnHome.setOnClickListener {
            updateNavigationSelection(binding.btnHome)
            showHomeContent()
        }
        binding.btnLive.setOnClickListener {
            updateNavigationSelection(binding.btnLive)
            val intent = Intent(this, LiveTvActivity::class.java)
            // Every screen opened from here receives the same USERNAME, PASSWORD and SERVER_URL
            // extras. serverUrl is lateinit, so it must be assigned before any of these buttons is
            // clicked.
            intent.putExtra("USERNAME", username)
            intent.putExtra("PASSWORD", password)
            intent.putExtra("SERVER_URL", serverUrl)
            startActivity(intent)
        }
        binding.btnMovies.setOnClickListener {
            updateNavigationSelection(binding.btnMovies)
            val intent = Intent(this, MoviesActivity::class.java)
            intent.putExtra("USERNAME", username)
            intent.putExtra("PASSWORD", password)
            intent.putExtra("SERVER_URL", serverUrl)
            startActivity(intent)
        }
        binding.btnSeries.setOnClickListener {
            updateNavigationSelection(binding.btnSeries)
            val intent = Intent(this, SeriesActivity::class.java)
            intent.putExtra("USERNAME", username)
            intent.putExtra("PASSWORD", password)
            intent.putExtra("SERVER_URL", serverUrl)
            startActivity(intent)
        }
        binding.btnFavorites.setOnClickListener {
            updateNavigationSelection(binding.btnFavorites)
            showFavoriteContent()
        }
        binding.btnRecent.setOnClickListener {
            updateNavigationSelection(binding.btnRecent)
            showContinueWatchingContent()
        }
        binding.btnCatalog.setOnClickListener {
            showCatalogTypeSelector()
        }
        binding.btnSearch.setOnClickListener {
            val intent = Intent(this, SearchActivity::class.java)
            intent.putExtra("USERNAME", username)
            intent.putExtra("PASSWORD", password)
            intent.putExtra("SERVER_URL", serverUrl)
            startActivity(intent)
        }
        binding.btnSettings.setOnClickListener {
            val intent = Intent(this, SettingsActivity::class.java)
            intent.putExtra("USERNAME", username)
            intent.putExtra("PASSWORD", password)
            intent.putExtra("SERVER_URL", serverUrl)
            startActivity(intent)
        }
        binding.btnLogout.setOnClickListener {
            clearSessionAndOpenLogin()
        }
        // Home starts highlighted. Search, Settings, Catalog and Logout are not in the selection
        // list and never change the highlight.
        updateNavigationSelection(binding.btnHome)
        configureButtonFocusEffects()
    }

    private fun updateNavigationSelection(selected: MaterialButton) {
        val selectedColor: Int = Color.parseColor("#6D28D9")
        val buttons: List<MaterialButton> = listOf(
            binding.btnHome,
            binding.btnLive,
            binding.btnMovies,
            binding.btnSeries,
            binding.btnFavorites,
            binding.btnRecent
        )
        for (button in buttons) {
            // Identity comparison: exactly one of the six buttons gets the highlight and the
            // others are cleared to transparent. A button outside this list, such as Search,
            // leaves all six unhighlighted.
            val isSelected: Boolean = button === selected
            button.backgroundTintList = ColorStateList.valueOf(if (isSelected) selectedColor else Color.TRANSPARENT)
            button.setTextColor(Color.WHITE)
        }
    }


    private fun hasSportsHomeLayout(): Boolean {
        return findViewById<View?>(R.id.sportsHomeContainer) != null
    }

    private fun showSportsHomeIfAvailable(): Boolean {
        // Returns false without touching any view when this layout has no start container, so the
        // caller can fall back to the standard content area.
        val homeStartContainer: View = findViewById<View?>(R.id.homeStartContainer) ?: return false
        homeStartContainer.visibility = View.VISIBLE
        binding.rvHomeRows.visibility = View.GONE
        // Empties the category rows while the sports start screen is shown;
        // showStandardContentArea reattaches the adapter when leaving it.
        categoryAdapter.updateData(emptyList())
        // Cleared here so the hero keeps the generic sports text set below until a sports event is
        // focused or selected.
        sportsHeroActive = false
        binding.tvHeroLabel.text = "DEPORTES HOY"
        binding.tvHeroTitle.text = "IxriVik Deportes"
        binding.tvHeroMetadata.text = "Marcadores, horarios y próximos eventos"
        binding.tvHeroDescription.text = "Consulta los eventos deportivos disponibles del día."
        loadHomeSports()
        return true
    }

    private fun showStandardContentArea() {
        sportsHeroActive = false
        findViewById<View?>(R.id.homeStartContainer)?.visibility = View.GONE
        findViewById<View?>(R.id.sportsHomeContainer)?.visibility = View.GONE
        binding.rvHomeRows.visibility = View.VISIBLE
        // Reattach the category rows if the sports adapter replaced them
        if (this::categoryAdapter.isInitialized && binding.rvHomeRows.adapter !== categoryAdapter) {
            binding.rvHomeRows.setAdapter(categoryAdapter)
        }
    }

    private fun configureSportsHome() {
        val rvSportsHome: RecyclerView? = findViewById<RecyclerView?>(R.id.rvSportsHome)
        // Layouts without the sports list skip setup entirely, leaving both sports adapters null.
        if (rvSportsHome == null) return

        // The marker view exists only in the mobile layout, so its presence picks the two-row
        // sports adapter; any other layout keeps the three-row one.
        val useTwoSportsRows: Boolean = findViewById<View?>(R.id.mobileHomeMarker) != null

        val onSportsFocused: (com.ixrivik.player.sports.SportsEvent) -> Unit = { event ->
            sportsHeroActive = true
            updateSportsHero(event)
        }
        val onSportsSelected: (com.ixrivik.player.sports.SportsEvent) -> Unit = { event ->
            sportsHeroActive = true
            updateSportsHero(event)
        }
        // Moves focus back to the Home button when the sports row hands focus away.
        val backToHome: () -> Unit = {
            binding.btnHome.requestFocus()
        }

        // The layout manager is set before the adapter so the list is laid out horizontally from
        // its first pass.
        rvSportsHome.setLayoutManager(LinearLayoutManager(this, RecyclerView.HORIZONTAL, false))
        if (useTwoSportsRows) {
            // Exactly one of the two sports adapters is non-null after setup, so
            // submitSportsHomeItems and clearSportsHomeItems reach only the adapter that is
            // attached.
            sportsHomeAdapter = null
            sportsHomeMobileAdapter = SportsHomeMobileAdapter(
                onSportsFocused,
                onSportsSelected,
                backToHome
            )
            rvSportsHome.setAdapter(sportsHomeMobileAdapter)
            Log.d("IXRIVIK_SPORTS", "Layout móvil detectado: Deportes usa 2 filas")
        } else {
            sportsHomeMobileAdapter = null
            sportsHomeAdapter = SportsHomeAdapter(
                onSportsFocused,
                onSportsSelected,
                backToHome
            )
            rvSportsHome.setAdapter(sportsHomeAdapter)
            Log.d("IXRIVIK_SPORTS", "Layout TV/540/600: Deportes conserva 3 filas")
        }
        rvSportsHome.setHasFixedSize(true)
        // With no item animator, resubmitted items are not animated.
        rvSportsHome.setItemAnimator(null)
        rvSportsHome.setOverScrollMode(View.OVER_SCROLL_NEVER)
    }

    /**
     * True only after configureSportsHome found the sports list and created one of the adapters.
     */
    private fun isSportsHomeAdapterReady(): Boolean {
        return sportsHomeAdapter != null || sportsHomeMobileAdapter != null
    }

    private fun submitSportsHomeItems(items: List<com.ixrivik.player.sports.SportsEvent>) {
        sportsHomeAdapter?.submitItems(items)
        sportsHomeMobileAdapter?.submitItems(items)
    }

    private fun clearSportsHomeItems() {
        sportsHomeAdapter?.clear()
        sportsHomeMobileAdapter?.clear()
    }

}
