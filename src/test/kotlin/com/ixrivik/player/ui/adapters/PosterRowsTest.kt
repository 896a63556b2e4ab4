/*
 * Puts the movie row adapter and the category adapter on a landscape screen, fed with data from
 * the local Xtream test server. It checks titles, server pictures, the fallback logo, and the
 * focus and click callbacks. Pictures load off the main thread, so the tests keep running the
 * looper until each picture is a portrait bitmap. The category test also checks that only the
 * premium channels' row zooms its cards, and that the adapter can put focus on its first card.
 */
package com.ixrivik.player.ui.adapters

import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.ixrivik.player.MovieAdapter
import com.ixrivik.player.R
import com.ixrivik.player.models.Category
import com.ixrivik.player.models.Movie
import com.ixrivik.player.network.RetrofitClient
import com.ixrivik.player.stubs.XtreamStub
import com.ixrivik.player.ui.ScreenHost
import com.ixrivik.player.ui.idle
import com.ixrivik.player.ui.idleUntil
import com.ixrivik.player.ui.savePicture
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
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
class PosterRowsTest {
    /**
     * Built for each test instance on the local server's base URL; it is only called after start()
     * has brought the server up.
     */
    private val api = RetrofitClient.getApiService(XtreamStub.BASE_URL)
    private val seen = mutableListOf<String>()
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
     * Makes the list the whole content of the screen, so its children are laid out at the screen's
     * size.
     */
    private fun list(orientation: Int, adapter: RecyclerView.Adapter<*>) = RecyclerView(screen).also {
        it.layoutManager = LinearLayoutManager(screen, orientation, false)
        it.adapter = adapter
        screen.setContentView(it)
    }

    /**
     * childCount counts only attached children, so these checks rely on every item fitting on the
     * screen.
     */
    private fun RecyclerView.items(): List<View> = (0 until childCount).map { getChildAt(it) }
    private fun View.title() = findViewById<TextView>(R.id.txtTitle).text.toString()
    // the stand-in's pictures are portrait; the logo the adapter falls back to is round
    private fun ImageView.showsServerPicture() = (drawable as? BitmapDrawable)?.bitmap?.let { it.height > it.width } == true

    @Test fun movieAdapterShowsTitlesAndServerPostersAndReportsFocusAndClick() {
        // The extra movie has no picture address and comes last in the list.
        val movies = runBlocking { api.getVodStreams("ana", "clave").body()!! } + Movie(name = "Sin imagen")
        val adapter = MovieAdapter(onMovieSelected = { seen += "click ${it.displayTitle}" }, onMovieFocused = { seen += "focus ${it.displayTitle}" })
        val list = list(RecyclerView.HORIZONTAL, adapter)
        adapter.updateList(movies)
        idle()

        val cards = list.items()
        assertEquals(movies.map { it.displayTitle }, cards.map { it.title() })
        val posters = cards.map { it.findViewById<ImageView>(R.id.imgPoster) }
        // dropLast(1) leaves out the card without a picture, which never shows a server picture.
        idleUntil("the posters") { posters.dropLast(1).all { it.showsServerPicture() } }
        assertTrue(XtreamStub.requests.any { it.path == "/images/movie_2001.png" })
        // without any picture address the logo stands in, whole, and nothing is asked of the server
        assertEquals(ImageView.ScaleType.CENTER_INSIDE, posters.last().scaleType)
        // Exactly four image requests must reach the server, so the card without a picture adds
        // none.
        assertEquals(4, XtreamStub.requests.count { it.path!!.startsWith("/images/") })
        screen.window.decorView.savePicture("rows_movies")

        // the remote's first key press leaves touch mode, which focuses the first card; then the next one
        cards[1].requestFocusFromTouch()
        cards[1].performClick()
        assertEquals(listOf("focus La Última Misión", "focus Persecución Nocturna", "click Persecución Nocturna"), seen)
    }

    @Test fun categoryAdapterShowsTitledRowsOfServerPicturesAndFocusesTheFirstOne() {
        val channels = runBlocking { api.getLiveStreams("ana", "clave").body()!! }.take(3)
        val movies = runBlocking { api.getVodStreams("ana", "clave").body()!! }.take(2)
        val adapter = CategoryAdapter(emptyList(), onMovieClick = { seen += "click ${it.displayTitle}" }, onMovieFocused = { seen += "focus ${it.displayTitle}" })
        val list = list(RecyclerView.VERTICAL, adapter)
        // The first category's id marks it as the premium channels' row.
        adapter.updateData(listOf(Category("home_premium_channels", "★ CANALES PREMIUM ★") to channels, Category("10", "Acción") to movies))
        idle()

        val rows = list.items()
        assertEquals(listOf("★ CANALES PREMIUM ★", "Acción"), rows.map { it.findViewById<TextView>(R.id.tvCategoryTitle).text.toString() })
        val cards = rows.map { it.findViewById<RecyclerView>(R.id.rvItemsList).items() }
        assertEquals(listOf(channels, movies).map { row -> row.map { it.displayTitle } }, cards.map { row -> row.map { it.title() } })
        val pictures = cards.map { row -> row.map { it.findViewById<ImageView>(R.id.imgLogo) } }
        idleUntil("the pictures") { pictures.flatten().all { it.showsServerPicture() } }
        // only the premium channels' row zooms its pictures
        assertEquals(listOf(1.10f, 1f), pictures.map { it[0].scaleX })
        screen.window.decorView.savePicture("rows_home")

        // Focusing the title from touch leaves touch mode without focusing a card, so no focus
        // callback is logged yet.
        rows[0].findViewById<TextView>(R.id.tvCategoryTitle).requestFocusFromTouch()
        adapter.requestFocusAtFirstMovie(list)
        // idle lets any queued work run before the focus is checked.
        idle()
        assertTrue(cards[0][0].isFocused)
        cards[1][1].performClick()
        // The log holds one focus event, from the first channel, and the click on the second movie
        // in the second row.
        assertEquals(listOf("focus Noticias 24 Horas", "click Persecución Nocturna"), seen)
    }
}
