/*
 * Drives MainActivity, the home screen, under Robolectric against XtreamStub and SportsStub, with
 * a saved active session for "ana" whose expiry is 30 days ahead. open() builds the activity with
 * the account extras and waits until a catalogue sync has succeeded. Later steps go through the
 * side-menu buttons, the AlertDialog lists of the catalogue browser, and the detail dialogs found
 * by tag. Tests cover the header, Room and request counts, the sports row and hero, favourites and
 * continue watching. They also cover long-press removal and the session checks that end at
 * LoginActivity.
 */
package com.ixrivik.player

import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.ixrivik.player.continuewatching.ContinueItem
import com.ixrivik.player.continuewatching.ContinueWatchingManager
import com.ixrivik.player.database.repository.CatalogRepository
import com.ixrivik.player.database.sync.CatalogSyncManager
import com.ixrivik.player.favorites.FavoritesManager
import com.ixrivik.player.session.SessionManager
import com.ixrivik.player.sports.SportsRepository
import com.ixrivik.player.stubs.SportsStub
import com.ixrivik.player.stubs.XtreamStub
import com.ixrivik.player.ui.idle
import com.ixrivik.player.ui.idleUntil
import com.ixrivik.player.ui.savePicture
import com.ixrivik.player.ui.texts
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * The screen is 960x540 dp, landscape and mdpi, unless a test overrides the qualifiers, as the
 * phone test does.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
class HomeTest {
    private val context = freshApp()
    private val sessions = SessionManager(context)
    /**
     * The expiry is in epoch seconds, 30 days ahead: 30 × 24 × 3600 = 2,592,000 s added to now.
     */
    private val expiry = (System.currentTimeMillis() / 1000 + 30 * 24 * 3600).toString()
    /**
     * Kept so tests can pause, resume or destroy the activity that open() last built.
     */
    private lateinit var controller: ActivityController<MainActivity>

    /**
     * The session is saved as Active up front, and the server account has the same expiry, so the
     * home screen opens for a logged-in account.
     */
    @Before fun start() {
        XtreamStub.start()
        SportsStub.start()
        XtreamStub.addAccount("ana", "clave", expDate = expiry)
        sessions.saveSession("ana", "clave", "Active", expiry)
    }

    @After fun stop() {
        XtreamStub.stop()
        SportsStub.stop()
        Glide.tearDown()
    }

    /** The home screen as the login opens it, once its catalogue is in Room. */
    private fun open(): MainActivity {
        val intent = Intent(context, MainActivity::class.java)
            .putExtra("USERNAME", "ana").putExtra("PASSWORD", "clave").putExtra("SERVER_URL", XtreamStub.BASE_URL)
        controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        // lastSuccessfulSync above 0 means a sync has finished; on a later open it already holds,
        // so there is no wait.
        idleUntil("the catalogue") { CatalogSyncManager.getInstance(context).lastSuccessfulSync > 0 }
        return controller.get()
    }

    private fun MainActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * Returns the intent the click started, or null when it started none; that intent is consumed
     * here and cannot be read again.
     */
    private fun MainActivity.click(id: Int): Intent? {
        findViewById<View>(id).performClick()
        idle()
        return shadowOf(this).nextStartedActivity
    }

    private fun RecyclerView.children() = (0 until childCount).map(::getChildAt)

    /** The cards of the home rows, row by row. */
    private fun MainActivity.rows(): List<List<View>> = findViewById<RecyclerView>(R.id.rvHomeRows).children().map { row ->
        fun lists(view: View): List<RecyclerView> = when (view) {
            is RecyclerView -> listOf(view)
            is ViewGroup -> (0 until view.childCount).flatMap { lists(view.getChildAt(it)) }
            else -> emptyList()
        }
        // Each row can nest its RecyclerView inside other views, so the walk collects every
        // RecyclerView in the row and takes their children as the cards.
        lists(row).flatMap { it.children() }
    }

    private fun chooseInDialog(index: Int) {
        // Picks from the newest AlertDialog's list; the view argument is null and the index
        // doubles as the item id.
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.listView.performItemClick(null, index, index.toLong())
        idle()
    }

    /** Catalogue → type → category, as the side menu's dialogs offer them. */
    private fun MainActivity.browse(type: Int, category: Int): List<View> {
        click(R.id.btnCatalog)
        // Type 0 gives movies and type 1 gives series, as the tests use them.
        chooseInDialog(type)
        // The category dialog is ready once its list holds more than two entries.
        idleUntil("the categories") { (ShadowDialog.getLatestDialog() as AlertDialog).listView.adapter.count > 2 }
        chooseInDialog(category)
        // single() throws unless the choice leaves exactly one row.
        return rows().single()
    }

    private inline fun <reified T : DialogFragment> MainActivity.dialog(tag: String): T {
        // Waits for the fragment's view, not only the fragment, since the checks read its views
        // right after.
        idleUntil(tag) { supportFragmentManager.findFragmentByTag(tag)?.view != null }
        return supportFragmentManager.findFragmentByTag(tag) as T
    }

    private fun DialogFragment.press(id: Int) {
        requireView().findViewById<View>(id).performClick()
        idle()
    }

    @Test fun headerShowsTheUserTheAccountAndTheClock() {
        val home = open()
        // The expected clock is formatted in the America/Monterrey zone, so the header must show
        // that zone's time, not the device's.
        val clock = SimpleDateFormat("HH:mm", Locale.getDefault()).apply { timeZone = TimeZone.getTimeZone("America/Monterrey") }
        assertEquals("ana", home.text(R.id.tvHomeUsername))
        assertEquals("Cuenta activa", home.text(R.id.tvExpiration))
        assertEquals(clock.format(Date()), home.text(R.id.tvClock))
        // After 30 s on the main looper, the clock must still match the current time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30))
        assertEquals(clock.format(Date()), home.text(R.id.tvClock))
        home.window.decorView.savePicture("home")
    }

    @Test fun firstOpenSyncsTheCatalogueIntoRoomAndALaterOpenUsesIt() {
        open()
        val counts = runBlocking { CatalogRepository.getInstance(context).getCatalogCounts() }
        // The server's catalogue lands in Room as 5 channels, 4 movies and 3 series.
        assertEquals(listOf(5, 4, 3), listOf(counts.live, counts.movies, counts.series))
        val downloads = XtreamStub.requests.count { it.requestUrl!!.queryParameter("action") == "get_vod_streams" }
        // Counting get_vod_streams requests shows one movie download for the first open.
        assertEquals(1, downloads)
        controller.pause().stop().destroy()

        // the browser's rows come from Room; the second open downloads nothing
        val home = open()
        // The reopened home browses category 1 of the movies from Room, and the request count
        // stays unchanged.
        assertEquals(listOf("La Última Misión", "Persecución Nocturna"), home.browse(type = 0, category = 1).map { it.texts().first() })
        assertEquals(downloads, XtreamStub.requests.count { it.requestUrl!!.queryParameter("action") == "get_vod_streams" })
    }

    /** The visible sports cards, column by column, once they have arrived. */
    private fun MainActivity.sportsCards(): List<View> {
        val list = findViewById<RecyclerView>(R.id.rvSportsHome)
        idleUntil("the sports") { list.childCount > 0 }
        return list.children().flatMap { column -> (0 until (column as ViewGroup).childCount).map(column::getChildAt) }
            .filter { it.visibility == View.VISIBLE }
    }

    /**
     * The hero title is the card's second, third and fifth texts joined by two spaces; for
     * example, texts a, b, c, d, e give "b  c  e".
     */
    private fun hero(card: View) = card.texts().let { "${it[1]}  ${it[2]}  ${it[4]}" }

    @Test fun sportsRowAndHeroComeFromTheSportsBackend() {
        val home = open()
        // Before any menu choice, the start container shows and the home rows are hidden.
        assertEquals(View.VISIBLE, home.findViewById<View>(R.id.homeStartContainer).visibility)
        assertEquals(View.GONE, home.findViewById<View>(R.id.rvHomeRows).visibility)
        val cards = home.sportsCards()
        assertEquals(View.VISIBLE, home.findViewById<View>(R.id.sportsHomeContainer).visibility)
        assertEquals("DEPORTES HOY", home.text(R.id.tvHeroLabel))
        assertEquals(hero(cards[0]), home.text(R.id.tvHeroTitle))
        // Focus alone moves the hero to the focused card, and a click moves it back to the first
        // card.
        cards[1].requestFocusFromTouch()
        assertEquals(hero(cards[1]), home.text(R.id.tvHeroTitle))
        cards[0].performClick()
        assertEquals(hero(cards[0]), home.text(R.id.tvHeroTitle))
        home.window.decorView.savePicture("home")
    }

    @Test @Config(qualifiers = "w411dp-h891dp-port-mdpi")
    fun onAPhoneTheSportsAreLaidOutInTwoRowsAndACardSetsTheHero() {
        val home = open()
        val cards = home.sportsCards()
        val featured = runBlocking { (SportsRepository.getInstance().loadHomeSports() as SportsRepository.LoadResult.Success).response.featured }
        val list = home.findViewById<RecyclerView>(R.id.rvSportsHome)
        // There are two cards per column, so the column count rounds up: 5 featured items give (5
        // + 1) / 2 = 3 columns.
        assertEquals((featured.size + 1) / 2, list.adapter!!.itemCount)
        // each column stacks two cards (the TV layout's three-row columns hold three)
        assertTrue(list.children().all { (it as ViewGroup).childCount == 2 })
        // Two distinct tops among the visible cards means two rows on screen.
        assertEquals(2, cards.map { it.top }.distinct().size)
        // Cards fill each column top to bottom, so the first two are featured[0] and featured[1],
        // read by the home team's name in the second text.
        assertEquals(listOf(featured[0].homeTeam.name, featured[1].homeTeam.name), cards.take(2).map { it.texts()[1] })
        cards[1].performClick()
        assertEquals(hero(cards[1]), home.text(R.id.tvHeroTitle))
        home.window.decorView.savePicture("home_phone")
    }

    @Test fun sideMenuOpensEachScreenWithTheAccount() {
        val home = open()
        // Five buttons, each mapped to the screen it must start.
        mapOf(R.id.btnLive to LiveTvActivity::class, R.id.btnMovies to MoviesActivity::class, R.id.btnSeries to SeriesActivity::class,
            R.id.btnSearch to SearchActivity::class, R.id.btnSettings to SettingsActivity::class).forEach { (button, screen) ->
            val intent = home.click(button)!!
            // Each menu button starts its own screen and passes on the account's username,
            // password and server URL.
            assertEquals(screen.java.name, intent.component!!.className)
            assertEquals(listOf("ana", "clave", XtreamStub.BASE_URL),
                listOf("USERNAME", "PASSWORD", "SERVER_URL").map(intent::getStringExtra))
        }
    }

    @Test fun catalogueBrowserMoviePlaysFromItsDetails() {
        val home = open()
        val comedies = home.browse(type = 0, category = 2)
        // Category 2 of the movies holds two comedies, in this order.
        assertEquals(listOf("El Tío Millonario", "Vacaciones Caóticas"), comedies.map { it.texts().first() })
        // the hero shows one of the chosen category's items
        assertEquals("ESTRENO DESTACADO", home.text(R.id.tvHeroLabel))
        assertTrue(home.text(R.id.tvHeroTitle) in comedies.map { it.texts().first() })

        comedies[0].performClick()
        val details = home.dialog<DialogFragment>("MovieDetailsDialog")
        assertEquals("El Tío Millonario", details.requireView().findViewById<TextView>(R.id.tvTitle).text.toString())
        details.press(R.id.btnPlay)
        val player = shadowOf(home).nextStartedActivity
        assertEquals(PlayerActivity::class.java.name, player.component!!.className)
        // This URL begins with XtreamStub.BASE_URL, unlike the fixed stream host in the
        // MoviesActivity test.
        assertEquals("${XtreamStub.BASE_URL}movie/ana/clave/2003.mp4", player.getStringExtra("STREAM_URL"))
        assertEquals(listOf("MOVIE", "MOVIE_2003", "El Tío Millonario"),
            listOf("CONTENT_TYPE", "CONTENT_KEY", "CONTENT_TITLE").map(player::getStringExtra))
        assertEquals(2003, player.getIntExtra("MOVIE_ID", 0))
    }

    @Test fun catalogueBrowserSeriesPlaysTheChosenEpisode() {
        val home = open()
        val drama = home.browse(type = 1, category = 1)
        assertEquals("SERIE DESTACADA", home.text(R.id.tvHeroLabel))
        assertTrue(home.text(R.id.tvHeroTitle) in drama.map { it.texts().first() })
        drama.first { it.texts().first() == "Crónicas del Puerto" }.performClick()
        // For a series, play on the details dialog opens SeriesDetailsDialog instead of starting
        // the player.
        home.dialog<DialogFragment>("MovieDetailsDialog").press(R.id.btnPlay)

        val series = home.dialog<DialogFragment>("SeriesDetailsDialog")
        val episodes = series.requireView().findViewById<ViewGroup>(R.id.episodesContainer)
        // The episode buttons are direct children here, and index 1 is the second button shown.
        idleUntil("the episodes") { episodes.childCount > 0 }
        (episodes.getChildAt(1) as Button).performClick()
        idle()
        val player = shadowOf(home).nextStartedActivity
        assertEquals("${XtreamStub.BASE_URL}series/ana/clave/4002.mp4", player.getStringExtra("STREAM_URL"))
        assertEquals(listOf("SERIES", "SERIES_3001", "El regreso"),
            listOf("CONTENT_TYPE", "CONTENT_KEY", "EPISODE_TITLE").map(player::getStringExtra))
        // Note the order: EPISODE_NUMBER is 2 and SEASON_NUMBER is 1 here, the reverse of the list
        // in BrowseScreensTest.
        assertEquals(listOf(3001, 4002, 2, 1), listOf("SERIES_ID", "EPISODE_ID", "EPISODE_NUMBER", "SEASON_NUMBER").map { player.getIntExtra(it, 0) })
    }

    @Test fun favouriteMovieShowsInFavouritesAndIsRemovedThere() {
        val home = open()
        home.browse(type = 0, category = 1)[0].performClick()
        // The favourite button stores the movie at once, and FavoritesManager reads it back by
        // display title.
        home.dialog<DialogFragment>("MovieDetailsDialog").press(R.id.btnFavorite)
        assertEquals(listOf("La Última Misión"), FavoritesManager(context).getFavorites().map { it.displayTitle })
        // The dialog stays open after the toggle, so it is dismissed before the menu is used.
        home.dialog<DialogFragment>("MovieDetailsDialog").dismiss()
        idle()

        // The menu now lists favourites: the hero names the one favourite and a single card shows.
        home.click(R.id.btnFavorites)
        assertEquals("FAVORITOS", home.text(R.id.tvHeroLabel))
        assertEquals("La Última Misión", home.text(R.id.tvHeroTitle))
        val cards = home.rows().flatten()
        assertEquals(1, cards.size)
        cards[0].performClick()
        // Toggling from the favourites list removes the movie, and the list and hero empty out
        // right away.
        home.dialog<DialogFragment>("MovieDetailsDialog").press(R.id.btnFavorite)
        assertTrue(FavoritesManager(context).getFavorites().isEmpty())
        assertEquals("Tu lista está vacía", home.text(R.id.tvHeroTitle))
        assertTrue(home.rows().flatten().isEmpty())
    }

    @Test fun continueWatchingShowsThePlayersItemAndResumesAtItsPosition() {
        // what the player keeps when it stops half-way through a movie
        ContinueWatchingManager(context).saveItem(ContinueItem(contentKey = "MOVIE_2001", contentType = "MOVIE", title = "La Última Misión",
            streamUrl = "${XtreamStub.BASE_URL}movie/ana/clave/2001.mp4", positionMs = 30_000, durationMs = 100_000, movieId = 2001))
        val home = open()
        home.click(R.id.btnRecent)
        // 30,000 of 100,000 ms gives "30% visto" after the type label.
        assertEquals(listOf("CONTINUAR VIENDO", "La Última Misión", "Película  •  30% visto"),
            listOf(R.id.tvHeroLabel, R.id.tvHeroTitle, R.id.tvHeroMetadata).map { home.text(it) })
        val cards = home.rows().flatten()
        assertEquals(1, cards.size)
        cards[0].performClick()
        home.dialog<DialogFragment>("MovieDetailsDialog").press(R.id.btnPlay)
        val player = shadowOf(home).nextStartedActivity
        assertEquals("${XtreamStub.BASE_URL}movie/ana/clave/2001.mp4", player.getStringExtra("STREAM_URL"))
        // The saved position travels as START_POSITION_MS, so playback resumes at 30 s.
        assertEquals(30_000L, player.getLongExtra("START_POSITION_MS", 0))
    }

    /** A long press on the card, then the confirmation's button; the press opens no details. */
    private fun MainActivity.longPress(card: View, button: Int) {
        // performLongClick returns true only when a long-click listener handled the press.
        assertTrue(card.performLongClick())
        idle()
        assertNull(supportFragmentManager.findFragmentByTag("MovieDetailsDialog"))
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(button).performClick()
        idle()
    }

    @Test fun aFavouriteLongPressedAndConfirmedLeavesTheList() {
        val favorites = FavoritesManager(context)
        val home = open()
        // Favourites are added straight through FavoritesManager after the home screen is open,
        // using movies read out of Room by id.
        runBlocking { listOf(2001, 2003).map { CatalogRepository.getInstance(context).getMovieById(it)!! } }.forEach { favorites.addFavorite(it) }
        home.click(R.id.btnFavorites)
        // The first card matches the first stored favourite, so the second favourite is the one
        // that must remain.
        val kept = favorites.getFavorites()[1].displayTitle
        home.longPress(home.rows().flatten()[0], AlertDialog.BUTTON_POSITIVE)
        assertEquals(listOf(kept), favorites.getFavorites().map { it.displayTitle })
        assertEquals(1, home.rows().flatten().size)
        // Removal also moves the hero to the remaining favourite.
        assertEquals(kept, home.text(R.id.tvHeroTitle))
    }

    @Test fun aContinueWatchingCardLongPressedAndCancelledStays() {
        val watching = ContinueWatchingManager(context)
        watching.saveItem(ContinueItem(contentKey = "MOVIE_2001", contentType = "MOVIE", title = "La Última Misión",
            streamUrl = "${XtreamStub.BASE_URL}movie/ana/clave/2001.mp4", positionMs = 30_000, durationMs = 100_000, movieId = 2001))
        val home = open()
        home.click(R.id.btnRecent)
        // Cancelling with the negative button leaves the item in storage, on screen and in the
        // hero.
        home.longPress(home.rows().flatten().single(), AlertDialog.BUTTON_NEGATIVE)
        assertEquals(listOf("MOVIE_2001"), watching.getItems().map { it.contentKey })
        assertEquals(1, home.rows().flatten().size)
        assertEquals("La Última Misión", home.text(R.id.tvHeroTitle))
    }

    /**
     * Each session failure shows an AlertDialog with its own title; its positive button clears the
     * saved session, starts LoginActivity and finishes the home screen.
     */
    private fun MainActivity.endsAtLogin(title: String) {
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.isShowing)
        assertEquals(title, dialog.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString())
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        assertNull(sessions.getSession())
        assertEquals(LoginActivity::class.java.name, shadowOf(this).nextStartedActivity.component!!.className)
        assertTrue(isFinishing)
    }

    @Test fun sessionIsCheckedOnResumeAndOnTheTimer() {
        var home = open()
        // Paused first, so the account change is found by the check that resume runs.
        controller.pause()
        XtreamStub.addAccount("ana", "clave", status = "Expired", expDate = expiry)
        Thread.sleep(30_100) // on resume the check waits 30 s from the last one
        // The looper is also moved past 30 s, so both real time and the looper clock exceed the
        // wait.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31))
        controller.resume()
        idleUntil("the dialog") { ShadowDialog.getLatestDialog() != null }
        // An expired status gives "Suscripción finalizada".
        home.endsAtLogin("Suscripción finalizada")

        // Restores an active account and session and opens a fresh home screen, which must show no
        // dialog.
        XtreamStub.addAccount("ana", "clave", expDate = expiry)
        sessions.saveSession("ana", "clave", "Active", expiry)
        home = open()
        assertNull(ShadowDialog.getLatestDialog()?.takeIf { it.isShowing })
        XtreamStub.addAccount("ana", "clave", status = "Disabled", expDate = expiry)
        // Ten minutes of looper time lets the periodic check run, and it finds the account
        // disabled.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(10))
        idleUntil("the dialog") { ShadowDialog.getLatestDialog()?.isShowing == true }
        // A disabled status gives "Cuenta desactivada".
        home.endsAtLogin("Cuenta desactivada")
    }
}
