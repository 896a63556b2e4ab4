/*
 * Drives MoviesActivity, SeriesActivity, CatalogActivity and PlayerActivity under Robolectric on a
 * 960x540 dp landscape screen, each opened onto a catalogue already synced for the account "ana".
 * Helpers walk RecyclerView children and dialog view trees to find cards and buttons, and wait
 * with idle and idleUntil. They also read the intent that a pick starts. Each test waits for
 * portrait posters, checks category and card texts, and narrows by a category. It then follows the
 * clicks to PlayerActivity and checks the stream URL and extras.
 */
package com.ixrivik.player

import android.app.Activity
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import androidx.media3.ui.PlayerView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.ixrivik.player.database.sync.CatalogSyncManager
import com.ixrivik.player.stubs.AudioOutputStub
import com.ixrivik.player.stubs.XtreamStub
import com.ixrivik.player.ui.idle
import com.ixrivik.player.ui.idleUntil
import com.ixrivik.player.ui.savePicture
import com.ixrivik.player.ui.texts
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.time.Duration

/** The browse screens as MainActivity starts them, after a catalogue sync, against the Xtream stand-in. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-mdpi", shadows = [AudioOutputStub::class])
class BrowseScreensTest {
    private val context = freshApp()
    /**
     * Prefix of the poster URLs that the PlayerActivity intents carry; for example, movie 2001's
     * poster is this prefix plus "movie_2001.png".
     */
    private val images = "${XtreamStub.BASE_URL}images/"

    /**
     * Runs before every test: the account exists and its catalogue is synced, blocking, before any
     * screen opens.
     */
    @Before fun start() {
        XtreamStub.start()
        XtreamStub.addAccount("ana", "clave")
        runBlocking { CatalogSyncManager.getInstance(context).syncIfNeeded("ana", "clave", XtreamStub.BASE_URL) }
    }

    /**
     * Glide.tearDown drops Glide's instance, so no loads or cache carry into the next test.
     */
    @After fun stop() {
        XtreamStub.stop()
        Glide.tearDown()
    }

    /**
     * Every screen gets the account as USERNAME and PASSWORD, and the pairs add further string
     * extras. setup() takes the activity through create, start and resume before it is returned.
     */
    private fun <T : Activity> open(type: Class<T>, vararg extras: Pair<String, String>): T {
        val intent = Intent(context, type).putExtra("USERNAME", "ana").putExtra("PASSWORD", "clave")
        extras.forEach { (key, value) -> intent.putExtra(key, value) }
        return Robolectric.buildActivity(type, intent).setup().get()
    }

    private fun Activity.list(id: Int) = findViewById<RecyclerView>(id)

    /** The visible poster cards of a carousel, column by column. */
    private fun RecyclerView.cards(): List<View> = (0 until childCount).flatMap { column ->
        (getChildAt(column) as ViewGroup).let { cells -> (0 until cells.childCount).map { cells.getChildAt(it) } }
    }.filter { it.visibility == View.VISIBLE }

    // the stand-in's pictures are portrait; the logo standing in before them is round
    private fun View.showsServerPicture(): Boolean = this is ImageView && (drawable as? BitmapDrawable)?.bitmap?.let { it.height > it.width } == true ||
        this is ViewGroup && (0 until childCount).any { getChildAt(it).showsServerPicture() }

    /**
     * Assumes each child is a TextView and clicks the first one whose text matches exactly; it
     * throws if none matches, then idles so the screen has reacted.
     */
    private fun RecyclerView.choose(text: String) {
        (0 until childCount).map { getChildAt(it) as TextView }.first { it.text.toString() == text }.performClick()
        idle()
    }

    /**
     * Throws when no fragment has this tag, so the checks after it know the dialog opened.
     */
    private fun FragmentActivity.dialog(tag: String) = supportFragmentManager.findFragmentByTag(tag) as DialogFragment

    /**
     * Collects every Button depth first, in child order, from the whole dialog or from the view
     * with the given id, such as the season or episode containers.
     */
    private fun DialogFragment.buttons(id: Int = View.NO_ID): List<Button> {
        fun walk(view: View): List<Button> = when (view) {
            is Button -> listOf(view)
            is ViewGroup -> (0 until view.childCount).flatMap { walk(view.getChildAt(it)) }
            else -> emptyList()
        }
        return walk(if (id == View.NO_ID) requireView() else requireView().findViewById(id))
    }

    /**
     * nextStartedActivity hands each started intent out once, so every call takes the next one;
     * the assertion fails unless that intent targets PlayerActivity.
     */
    private fun Activity.player(): Intent = shadowOf(this).nextStartedActivity.also {
        assertEquals(PlayerActivity::class.java.name, it.component!!.className)
    }

    @Test fun moviesShowCategoriesAndPostersAndPlayTheChosenMovie() {
        val screen = open(MoviesActivity::class.java, "SERVER_URL" to XtreamStub.BASE_URL)
        val rows = screen.list(R.id.rvMovieRows)
        // Waits for four cards that each show a portrait bitmap, so all posters have loaded from
        // the server and none still shows the logo.
        idleUntil("the posters") { rows.cards().size == 4 && rows.cards().all { it.showsServerPicture() } }
        assertEquals(listOf("TODOS", "Acción", "Comedia"), screen.list(R.id.rvMovieCategories).texts())
        assertEquals("4 películas disponibles", screen.findViewById<TextView>(R.id.tvSelectedMovieDescription).text.toString())
        screen.window.decorView.savePicture("movies")

        // Choosing a category narrows the rows to its two movies, and the description count
        // follows.
        screen.list(R.id.rvMovieCategories).choose("Acción")
        assertEquals("2 películas", screen.findViewById<TextView>(R.id.tvSelectedMovieDescription).text.toString())
        assertEquals(2, rows.cards().size)
        rows.cards()[0].performClick()
        idle()
        val details = screen.dialog("MovieDetailsDialog")
        assertEquals("La Última Misión", details.requireView().findViewById<TextView>(R.id.tvTitle).text.toString())

        details.requireView().findViewById<Button>(R.id.btnPlay).performClick()
        val play = screen.player()
        // Here the stream host is fixed rather than XtreamStub.BASE_URL, unlike in the
        // CatalogActivity test; the path is movie, user, password, then the id with its extension.
        assertEquals("http://stream-host.example/movie/ana/clave/2001.mp4", play.getStringExtra("STREAM_URL"))
        // CHANNEL_NAME and CONTENT_TITLE both carry the title, and CONTENT_KEY is the type joined
        // to the id, "MOVIE_2001".
        assertEquals(listOf("La Última Misión", "La Última Misión", "MOVIE", "MOVIE_2001", "${images}movie_2001.png"),
            listOf("CHANNEL_NAME", "CONTENT_TITLE", "CONTENT_TYPE", "CONTENT_KEY", "POSTER_URL").map { play.getStringExtra(it) })
        assertEquals(2001, play.getIntExtra("MOVIE_ID", 0))
    }

    @Test fun seriesShowCategoriesAndRowsThenActionsDetailsAndPlayTheChosenEpisode() {
        val screen = open(SeriesActivity::class.java, "SERVER_URL" to XtreamStub.BASE_URL)
        val rows = screen.list(R.id.rvSeriesRows)
        idleUntil("the posters") { rows.cards().size == 3 && rows.cards().all { it.showsServerPicture() } }
        assertEquals(listOf("TODOS", "Drama", "Animación"), screen.list(R.id.rvSeriesCategories).texts())
        screen.window.decorView.savePicture("series")

        screen.list(R.id.rvSeriesCategories).choose("Drama")
        assertEquals("2 series", screen.findViewById<TextView>(R.id.tvSelectedSeriesDescription).text.toString())
        assertEquals(2, rows.cards().size)
        // On this screen a series card opens SeriesActionsDialog first; its "VER EPISODIOS" button
        // leads on to SeriesDetailsDialog.
        rows.cards()[0].performClick()
        idle()
        val actions = screen.dialog("SeriesActionsDialog")
        actions.buttons().first { it.text.toString() == "VER EPISODIOS" }.performClick()
        idle()
        val details = screen.dialog("SeriesDetailsDialog")
        // The episode buttons appear only once the episodes arrive, so the test waits for them.
        idleUntil("the episodes") { details.buttons(R.id.episodesContainer).isNotEmpty() }
        // The second season button, then its first episode: this gives season 2, episode 1 and id
        // 4003.
        details.buttons(R.id.seasonsContainer)[1].performClick()
        idle()
        details.buttons(R.id.episodesContainer)[0].performClick()

        val play = screen.player()
        // The series path uses the episode id 4003, not the series id 3001.
        assertEquals("http://stream-host.example/series/ana/clave/4003.mp4", play.getStringExtra("STREAM_URL"))
        // EPISODE_TITLE joins the series title and the episode title with " - ".
        assertEquals(listOf("Crónicas del Puerto", "Crónicas del Puerto", "SERIES", "SERIES_3001", "Crónicas del Puerto - Nuevas redes", "${images}series_3001.png"),
            listOf("CHANNEL_NAME", "SERIES_TITLE", "CONTENT_TYPE", "CONTENT_KEY", "EPISODE_TITLE", "POSTER_URL").map { play.getStringExtra(it) })
        assertEquals(listOf(3001, 4003, 2, 1), listOf("SERIES_ID", "EPISODE_ID", "SEASON_NUMBER", "EPISODE_NUMBER").map { play.getIntExtra(it, 0) })
        // The default of -1 tells a missing extra from one set to 0, so the extra must be present
        // and zero.
        assertEquals(0L, play.getLongExtra("START_POSITION_MS", -1))
    }

    @Test fun catalogShowsTheGridOfItsTypeAndPlaysTheChosenItem() {
        // Runs the same steps for the movie grid and the channel grid, each with its expected
        // titles in order and its stream path.
        for ((type, titles, url) in listOf(
            Triple("VOD", listOf("La Última Misión", "Persecución Nocturna", "El Tío Millonario", "Vacaciones Caóticas"), "movie/ana/clave/2001.mp4"),
            Triple("LIVE", listOf("Noticias 24 Horas", "Canal Informativo", "Fútbol En Vivo HD", "Deportes Extra", "Dibujos Animados"), "live/ana/clave/1001.m3u8")
        )) {
            // Only TYPE is passed, yet the expected stream URL below still begins with
            // XtreamStub.BASE_URL.
            val screen = open(CatalogActivity::class.java, "TYPE" to type)
            val grid = screen.list(R.id.recyclerViewCatalog)
            idleUntil("the $type grid") { grid.childCount == titles.size && (0 until grid.childCount).all { grid.getChildAt(it).showsServerPicture() } }
            assertEquals(titles, grid.texts())
            if (type == "VOD") screen.window.decorView.savePicture("catalog")

            // A grid item starts the player directly, with no details dialog.
            grid.getChildAt(0).performClick()
            val play = screen.player()
            assertEquals(XtreamStub.BASE_URL + url, play.getStringExtra("STREAM_URL"))
            assertEquals(titles[0], play.getStringExtra("CHANNEL_NAME"))
            if (type == "LIVE") {
                // For the channel, PlayerActivity is built from that intent. Each poll advances
                // the main looper by 100 ms until the PlayerView reports playing the .m3u8 stream.
                val player = Robolectric.buildActivity(PlayerActivity::class.java, play).setup()
                val view = player.get().findViewById<PlayerView>(R.id.playerView)
                idleUntil("the channel plays over HLS") { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); view.player?.isPlaying == true }
                // The player is taken down before the next round of the loop opens another
                // CatalogActivity.
                player.pause().stop().destroy()
            }
        }
    }
}
