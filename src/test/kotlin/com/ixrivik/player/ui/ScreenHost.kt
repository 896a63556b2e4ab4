package com.ixrivik.player.ui

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import com.ixrivik.player.favorites.FavoritesManager
import com.ixrivik.player.models.Movie
import com.ixrivik.player.models.series.Episode
import com.ixrivik.player.ui.dialogs.MovieDetailsDialog
import com.ixrivik.player.ui.dialogs.SeriesActionsDialog
import com.ixrivik.player.ui.dialogs.SeriesDetailsDialog
import java.io.File
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** The screen a dialog or a row runs in: an activity of the app's theme that keeps what it is handed. */
class ScreenHost : AppCompatActivity(), MovieDetailsDialog.Listener, SeriesDetailsDialog.Listener, SeriesActionsDialog.Listener {
    /**
     * Every listener call is recorded in order, so a test can compare the exact sequence.
     */
    val calls = mutableListOf<String>()

    override fun onPlayMovie(movie: Movie) { calls += "play ${movie.displayTitle}" }
    // as the screens do it: the favourite is kept, then the dialog flips its own label
    override fun onToggleFavorite(movie: Movie) { FavoritesManager(this).toggleFavorite(movie); calls += "favorite ${movie.displayTitle}" }
    override fun onEpisodeSelected(series: Movie, episode: Episode) { calls += "episode ${series.seriesId}/${episode.id}" }
    override fun onViewSeriesEpisodes(series: Movie) { calls += "episodes ${series.seriesId}" }
    override fun onToggleSeriesFavorite(series: Movie) { calls += "favorite ${series.seriesId}" }

    companion object {
        /**
         * setup() takes the activity through create, start and resume, so content and dialogs can
         * be shown at once.
         */
        fun start(): ScreenHost = Robolectric.buildActivity(ScreenHost::class.java).setup().get()
    }
}

/**
 * Robolectric's main looper runs posted work, layout and fragment transactions only when it is
 * idled.
 */
fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** Runs the main looper until the condition holds (network and pictures arrive on other threads). */
fun idleUntil(what: String, condition: () -> Boolean) {
    // 400 rounds of 25 ms wait about 10 seconds before failing.
    repeat(400) {
        idle()
        if (condition()) return
        Thread.sleep(25)
    }
    fail("timed out waiting for $what")
}

/** The visible texts of a view tree, in order. */
fun View.texts(): List<String> = when {
    // A view that is invisible or gone gives nothing, and neither do its children. This is how
    // empty slots and hidden lines drop out.
    visibility != View.VISIBLE -> emptyList()
    this is android.widget.TextView -> listOf(text.toString())
    // The field's hint counts as a text of its own and is listed before its children's texts.
    this is com.google.android.material.textfield.TextInputLayout -> listOfNotNull(hint?.toString()) + (0 until childCount).flatMap { getChildAt(it).texts() }
    this is ViewGroup -> (0 until childCount).flatMap { getChildAt(it).texts() }
    else -> emptyList()
}

/** Draws the view as it stands into target/screens/<name>.png. */
fun View.savePicture(name: String) {
    // The view must already be laid out, because createBitmap throws on a zero width or height.
    val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
    draw(Canvas(bitmap))
    // The path is relative to the directory the tests run in.
    File("target/screens").mkdirs()
    File("target/screens/$name.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
}
