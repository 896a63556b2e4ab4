/*
 * Drives SearchActivity under Robolectric against XtreamStub. Before each test, the catalogue for
 * account ana is synced through CatalogSyncManager. The activity is then opened with the same
 * credentials and server URL as extras. Tests wait for the empty-query prompt before typing. The
 * type helper sets the query and steps the main looper until the message echoes the query and the
 * listed texts have changed. clickResult finds an attached row by its text and clicks it. The
 * tests then check the intent that was started or the dialog fragment that was shown.
 */
package com.ixrivik.player

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.ixrivik.player.database.sync.CatalogSyncManager
import com.ixrivik.player.stubs.XtreamStub
import com.ixrivik.player.ui.idleUntil
import com.ixrivik.player.ui.savePicture
import com.ixrivik.player.ui.texts
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land")
class SearchActivityTest {
    /**
     * freshApp runs as a field initializer, so the singletons are reset and the device reads as
     * online before start syncs anything.
     */
    private val context = freshApp()
    private lateinit var search: SearchActivity

    @Before fun start() {
        XtreamStub.start()
        XtreamStub.addAccount("ana", "clave")
        // runBlocking makes the sync finish before the activity exists, so searches read rows that
        // are already stored.
        runBlocking { CatalogSyncManager.getInstance(context).syncIfNeeded("ana", "clave", XtreamStub.BASE_URL) }
        val intent = Intent(context, SearchActivity::class.java)
            .putExtra("USERNAME", "ana").putExtra("PASSWORD", "clave").putExtra("SERVER_URL", XtreamStub.BASE_URL)
        search = Robolectric.buildActivity(SearchActivity::class.java, intent).setup().get()
        // The prompt shown for an empty query is the sign that the activity has finished starting
        // before any test types.
        idleUntil("the library") { message() == "Escribe para buscar canales, películas y series." }
    }

    @After fun stop() = XtreamStub.stop()

    private fun message() = search.findViewById<TextView>(R.id.tvSearchMessage).text.toString()
    private val results get() = search.findViewById<RecyclerView>(R.id.rvSearchResults)

    /** Types the query and gives back the titles and subtitles listed. */
    private fun type(query: String): List<String> {
        // The texts from before typing are kept so the wait can tell new results from those a
        // previous query left on screen.
        val before = results.texts()
        search.findViewById<EditText>(R.id.etSearch).setText(query)
        idleUntil("results for $query") {
            // Each check advances the main looper clock by 300 ms, so work that the text change
            // posted with a delay comes due.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
            // The message must end with an opening curly quote followed by the query, and the list
            // must differ from before. Two queries in a row with identical results would therefore
            // never end this wait.
            message().endsWith("\u201c$query") && results.texts() != before
        }
        return results.texts()
    }

    private fun clickResult(title: String) {
        var row: View? = null
        // Only children currently attached to the RecyclerView are searched. The lambda keeps the
        // matching row in row for the click after the wait.
        idleUntil(title) { row = (0 until results.childCount).map { results.getChildAt(it) }.firstOrNull { title in it.texts() }; row != null }
        row!!.performClick()
    }

    @Test fun aQueryListsChannelsMoviesAndSeriesAccentsOrNot() {
        // Each match contributes its title and then its subtitle, so one match gives a two-element
        // list. "ultima mision" finding "La Última Misión" shows that accents and case are
        // ignored.
        assertEquals(listOf("Noticias 24 Horas", "TV en vivo"), type("noticias"))
        assertEquals(listOf("La Última Misión", "Película · Acción, Aventura"), type("ultima mision"))
        assertEquals(listOf("Crónicas del Puerto", "Serie · Drama"), type("cronicas"))
        search.window.decorView.savePicture("search")
        search.findViewById<EditText>(R.id.etSearch).setText("zzz")
        // This wait steps the looper itself instead of calling type, because type also needs the
        // message to end with the query and the list to change.
        idleUntil("no results") { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300)); message().startsWith("No encontramos") }

        search.findViewById<EditText>(R.id.etSearch).setText("")
        // Clearing the query empties the adapter and brings back the same prompt that was shown at
        // start.
        idleUntil("the list cleared") { results.adapter!!.itemCount == 0 }
        assertEquals("Escribe para buscar canales, películas y series.", message())
    }

    @Test fun aResultOpensThePlayerTheMovieDialogOrTheSeriesDialog() {
        type("noticias 24")
        clickResult("Noticias 24 Horas")
        // nextStartedActivity is the intent the row click started. The expected URL puts ana,
        // clave and stream id 1001 on the live path.
        val channel = shadowOf(search).nextStartedActivity
        assertEquals("http://stream-host.example/live/ana/clave/1001", channel.getStringExtra("STREAM_URL"))
        assertEquals("LIVE", channel.getStringExtra("CONTENT_TYPE"))

        type("persecucion")
        clickResult("Persecución Nocturna")
        // A movie row opens MovieDetailsDialog instead of the player. The player starts only from
        // the dialog's play button, with the .mkv URL and MOVIE_ID 2002.
        idleUntil("the movie dialog") { search.supportFragmentManager.findFragmentByTag("MovieDetailsDialog") != null }
        (search.supportFragmentManager.findFragmentByTag("MovieDetailsDialog") as androidx.fragment.app.DialogFragment)
            .requireDialog().findViewById<View>(R.id.btnPlay).performClick()
        val movie = shadowOf(search).nextStartedActivity
        assertEquals("http://stream-host.example/movie/ana/clave/2002.mkv", movie.getStringExtra("STREAM_URL"))
        assertEquals(2002, movie.getIntExtra("MOVIE_ID", 0))

        type("exploradores")
        clickResult("Los Pequeños Exploradores")
        // A series row opens SeriesDetailsDialog, and the test only checks that the fragment is
        // present.
        idleUntil("the series dialog") { search.supportFragmentManager.findFragmentByTag("SeriesDetailsDialog") != null }
        assertNotNull(search.supportFragmentManager.findFragmentByTag("SeriesDetailsDialog"))
    }
}
