/*
 * Opens the series details, series actions and movie details dialogs on a ScreenHost screen, using
 * data from the local Xtream test server. It checks their texts, their buttons and which calls
 * reach the host's listener. Series details loads its seasons and episodes over the network after
 * it is shown, so the tests wait for them. Switching season redraws the episode list, and picking
 * an episode hands the series id and episode id to the host. The actions and movie dialogs flip
 * their favourite label when clicked, and their other buttons dismiss them.
 */
package com.ixrivik.player.ui.dialogs

import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.bumptech.glide.Glide
import com.ixrivik.player.R
import com.ixrivik.player.network.RetrofitClient
import com.ixrivik.player.stubs.XtreamStub
import com.ixrivik.player.ui.ScreenHost
import com.ixrivik.player.ui.idle
import com.ixrivik.player.ui.idleUntil
import com.ixrivik.player.ui.savePicture
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
class DialogsTest {
    private val api = RetrofitClient.getApiService(XtreamStub.BASE_URL)
    private lateinit var screen: ScreenHost

    @Before fun start() {
        XtreamStub.start()
        XtreamStub.addAccount("ana", "clave")
        screen = ScreenHost.start()
    }

    @After fun stop() {
        XtreamStub.stop()
        Glide.tearDown()
    }

    /**
     * Throws if the server's series list has no entry with this id.
     */
    private fun series(id: Int) = runBlocking { api.getSeries("ana", "clave").body()!!.first { it.seriesId == id } }

    /**
     * Shows the dialog under the tag dialog and runs the looper, so its view exists before
     * requireView is used.
     */
    private fun <T : DialogFragment> T.shown(): T = also { show(screen.supportFragmentManager, "dialog"); idle() }

    /**
     * Collects every Button under the dialog's view, or under the given LinearLayout, depth first
     * in child order. Indexing and destructuring therefore follow the layout.
     */
    private fun DialogFragment.buttons(container: Int = View.NO_ID): List<Button> {
        val root = if (container == View.NO_ID) requireView() else requireView().findViewById<LinearLayout>(container)
        fun walk(view: View): List<Button> = when (view) {
            is Button -> listOf(view)
            is ViewGroup -> (0 until view.childCount).flatMap { walk(view.getChildAt(it)) }
            else -> emptyList()
        }
        return walk(root)
    }

    private fun DialogFragment.text(id: Int) = requireView().findViewById<TextView>(id)

    @Test fun seriesDetailsLoadsSeasonsFromTheServerAndHandsOverTheChosenEpisode() {
        val dialog = SeriesDetailsDialog.newInstance(series(3001), "ana", "clave", XtreamStub.BASE_URL).shown()
        // Seasons and episodes arrive from the network on another thread; the season buttons are
        // checked right after this wait.
        idleUntil("the seasons") { dialog.buttons(R.id.episodesContainer).isNotEmpty() }

        assertEquals(listOf("Temporada 1", "Temporada 2"), dialog.buttons(R.id.seasonsContainer).map { it.text.toString() })
        // Season 1 is already chosen on opening, before any click.
        assertEquals("EPISODIOS · TEMPORADA 1", dialog.text(R.id.tvEpisodesTitle).text.toString())
        assertEquals(listOf("1. Crónicas del Puerto - La tormenta", "2. Crónicas del Puerto - El regreso"),
            dialog.buttons(R.id.episodesContainer).map { it.text.toString() })
        // The episodes were requested with series_id 3001 in the query.
        assertTrue(XtreamStub.requests.any { it.requestUrl!!.queryParameter("series_id") == "3001" })
        dialog.requireDialog().window!!.decorView.savePicture("dialog_series_details")

        // Season clicks stay inside the dialog; the host only ever logs the episode pick.
        dialog.buttons(R.id.seasonsContainer)[1].performClick()
        idle()
        assertEquals("EPISODIOS · TEMPORADA 2", dialog.text(R.id.tvEpisodesTitle).text.toString())
        val episodes = dialog.buttons(R.id.episodesContainer)
        assertEquals(listOf("1. Crónicas del Puerto - Nuevas redes"), episodes.map { it.text.toString() })

        episodes[0].performClick()
        // The episode's id 4003 reaches the host together with the series id.
        assertEquals(listOf("episode 3001/4003"), screen.calls)
    }

    @Test fun seriesWithoutEpisodesShowsTheDialogsMessage() {
        val dialog = SeriesDetailsDialog.newInstance(series(3003), "ana", "clave", XtreamStub.BASE_URL).shown()
        // Waits for the message to become visible, since the empty answer also arrives
        // asynchronously.
        idleUntil("the answer") { dialog.text(R.id.tvSeriesMessage).visibility == View.VISIBLE }

        assertEquals("Esta serie no tiene episodios disponibles.", dialog.text(R.id.tvSeriesMessage).text.toString())
        assertTrue(dialog.buttons(R.id.seasonsContainer).isEmpty())
        assertEquals(View.GONE, dialog.requireView().findViewById<View>(R.id.episodesScroll).visibility)
    }

    @Test fun seriesActionsReachTheirCallbacks() {
        val series = series(3001)
        var dialog = SeriesActionsDialog.newInstance(series, isFavorite = false).shown()
        // Destructures the first three buttons in layout order: episodes, favourite, cancel.
        val (episodes, favorite, _) = dialog.buttons()
        assertEquals(listOf("VER EPISODIOS", "AGREGAR A FAVORITOS", "CANCELAR"), dialog.buttons().map { it.text.toString() })
        dialog.requireDialog().window!!.decorView.savePicture("dialog_series_actions")

        // The favourite click only flips the label and calls the host, so the dialog stays open
        // for the next click.
        favorite.performClick()
        assertEquals("QUITAR DE FAVORITOS", favorite.text.toString())
        episodes.performClick()
        idle()
        assertEquals(listOf("favorite 3001", "episodes 3001"), screen.calls)
        // The episodes click has dismissed the dialog once the looper has run.
        assertFalse(dialog.isAdded)

        // The host does not keep series favourites, so the starting label comes from isFavorite
        // alone.
        dialog = SeriesActionsDialog.newInstance(series, isFavorite = true).shown()
        assertEquals("QUITAR DE FAVORITOS", dialog.buttons()[1].text.toString())
        dialog.buttons()[2].performClick()
        idle()
        assertFalse(dialog.isAdded)
        // Cancel dismisses the dialog without calling the host, so the log still holds only the
        // two earlier calls.
        assertEquals(2, screen.calls.size)
    }

    @Test fun movieDetailsShowsTheMovieAndReachesPlayAndFavorite() {
        val movie = runBlocking { api.getVodStreams("ana", "clave").body()!!.first { it.streamId == 2001 } }
        var dialog = MovieDetailsDialog.newInstance(movie).shown()
        val view = dialog.requireView()
        // the stand-in's poster is portrait; the logo standing in before it is round
        idleUntil("the poster") { (view.findViewById<ImageView>(R.id.imgPoster).drawable as? BitmapDrawable)?.bitmap?.let { it.height > it.width } == true }

        assertEquals("La Última Misión", dialog.text(R.id.tvTitle).text.toString())
        assertEquals("Acción, Aventura", dialog.text(R.id.tvGenre).text.toString())
        assertEquals("Un equipo de rescate cruza la cordillera para salvar a un piloto perdido.", dialog.text(R.id.tvDescription).text.toString())
        // The subtitle parts are joined by two spaces, a bullet and two spaces, and the last part
        // puts a star before the rating.
        assertEquals("Película  •  2021  •  01:52:00  •  ★ 7.8", dialog.text(R.id.tvSubtitle).text.toString())
        val (play, favorite) = dialog.buttons()
        assertEquals(listOf("REPRODUCIR", "AGREGAR A FAVORITOS"), listOf(play.text.toString(), favorite.text.toString()))
        play.requestFocusFromTouch() // as the remote's first key press: the focused button stands out
        dialog.requireDialog().window!!.decorView.savePicture("dialog_movie_details")

        // The host's onToggleFavorite stores the movie with FavoritesManager before logging the
        // call.
        favorite.performClick()
        assertEquals("QUITAR DE FAVORITOS", favorite.text.toString())
        play.performClick()
        idle()
        assertEquals(listOf("favorite La Última Misión", "play La Última Misión"), screen.calls)
        // Play dismisses the dialog after the host's play call.
        assertFalse(dialog.isAdded)

        // opened again, the label comes from the favourites kept by the screen
        dialog = MovieDetailsDialog.newInstance(movie).shown()
        // newInstance gets no favourite flag here, so the label must come from the favourites the
        // host stored.
        assertEquals("QUITAR DE FAVORITOS", dialog.buttons()[1].text.toString())
    }
}
