/*
 * Exercises the panels of SettingsActivity under Robolectric. start registers ana on XtreamStub
 * with an expiry ten days and one hour ahead and saves a matching session through SessionManager.
 * It then opens the activity with the extras the home screen passes. Helpers click a view and idle
 * the looper, read a TextView, test visibility, and confirm the latest AlertDialog after checking
 * its title. The tests cover the account panel, the catalogue refresh and diagnostics against the
 * stub, both reset actions and their effect on FavoritesManager and ContinueWatchingManager, and
 * the sections not yet built.
 */
package com.ixrivik.player

import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.ixrivik.player.continuewatching.ContinueItem
import com.ixrivik.player.continuewatching.ContinueWatchingManager
import com.ixrivik.player.favorites.FavoritesManager
import com.ixrivik.player.models.Movie
import com.ixrivik.player.session.SessionManager
import com.ixrivik.player.stubs.XtreamStub
import com.ixrivik.player.ui.idle
import com.ixrivik.player.ui.idleUntil
import com.ixrivik.player.ui.savePicture
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
class SettingsTest {
    private val context = freshApp()
    /**
     * The expiry is in epoch seconds: 10 × 86,400 + 3,600 = 867,600 is added to now, so a now of
     * 1,000,000 gives 1,867,600. The extra hour keeps the remaining time above ten whole days
     * while the test runs, which is why the panel reads "10 días".
     */
    private val expiry = System.currentTimeMillis() / 1000 + 10 * 24 * 3600 + 3600
    private lateinit var settings: SettingsActivity

    @Before fun start() {
        XtreamStub.start()
        XtreamStub.addAccount("ana", "clave", expDate = expiry.toString())
        // The session stores the same expiry string the server reports for the account.
        SessionManager(context).saveSession("ana", "clave", "Active", expiry.toString())
        // the Intent the home screen's Settings button builds
        val intent = Intent(context, SettingsActivity::class.java)
            .putExtra("USERNAME", "ana").putExtra("PASSWORD", "clave").putExtra("SERVER_URL", XtreamStub.BASE_URL)
        settings = Robolectric.buildActivity(SettingsActivity::class.java, intent).setup().get()
    }

    @After fun stop() = XtreamStub.stop()

    private fun click(id: Int) {
        settings.findViewById<View>(id).performClick()
        // Idling after the click lets whatever the click handler posted to the main looper run
        // before the test reads any view.
        idle()
    }

    private fun text(id: Int) = settings.findViewById<TextView>(id).text.toString()

    private fun visible(id: Int) = settings.findViewById<View>(id).visibility == View.VISIBLE

    private fun confirm(title: String) {
        // The latest dialog is the one the preceding reset click opened. The cast fails if that
        // dialog is not an AppCompat AlertDialog.
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(title, dialog.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString())
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // The wait treats both reset buttons being enabled again as the end of the reset.
        idleUntil("the reset") { settings.findViewById<View>(R.id.btnResetData).isEnabled && settings.findViewById<View>(R.id.btnResetProgress).isEnabled }
    }

    @Test fun accountPanelShowsStatusMaskedUserExpiryAndTimeLeft() {
        click(R.id.btnAccount)
        assertTrue(visible(R.id.accountPanel))
        // The user is expected as "ana" followed by eight asterisks. The date multiplies the
        // expiry seconds by 1000 to get milliseconds and formats them in the default locale.
        assertEquals(listOf("Active", "ana********", SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).format(Date(expiry * 1000)), "10 días"),
            listOf(R.id.tvAccountStatus, R.id.tvAccountUser, R.id.tvAccountExpiration, R.id.tvAccountRemaining).map(::text))
    }

    @Test fun catalogPanelRefreshesNowAndDiagnosticsCheckEverything() {
        click(R.id.btnCatalog)
        // "Consultando base local..." is shown while counts load, so waiting for it to change
        // avoids reading values before they arrive.
        idleUntil("the counts") { text(R.id.tvCatalogStatus) != "Consultando base local..." }
        // No sync has run in this test, so the local catalogue is empty: a total of 0 and "Nunca"
        // for the last update.
        assertEquals(listOf("No hay catálogo almacenado", "0", "Nunca"), listOf(R.id.tvCatalogStatus, R.id.tvCatalogTotalCount, R.id.tvCatalogLastUpdate).map(::text))

        click(R.id.btnCatalogRefresh)
        idleUntil("the refresh") { text(R.id.tvCatalogStatus) == "Catálogo completo y disponible" }
        // 5 live + 4 movies + 3 series = 12, the totals a refresh against XtreamStub stores.
        assertEquals(listOf("5", "4", "3", "12"), listOf(R.id.tvCatalogLiveCount, R.id.tvCatalogMovieCount, R.id.tvCatalogSeriesCount, R.id.tvCatalogTotalCount).map(::text))
        assertNotEquals("Nunca", text(R.id.tvCatalogLastUpdate))
        assertNotEquals("0 B", text(R.id.tvCatalogDatabaseSize))
        settings.window.decorView.savePicture("settings")

        click(R.id.btnDiagnostics)
        assertTrue(visible(R.id.diagnosticsPanel))
        // Until diagnostics run, the server row reads "Pendiente".
        assertEquals("Pendiente", text(R.id.tvDiagnosticsServer))
        click(R.id.btnRunDiagnostics)
        // The wait treats the run button being enabled again as the end of the diagnostics run.
        idleUntil("the diagnostics") { settings.findViewById<View>(R.id.btnRunDiagnostics).isEnabled }
        assertEquals(listOf("Todo funciona correctamente", "Conectado", "Disponible", "12 elementos · 5 TV · 4 películas · 3 series"),
            listOf(R.id.tvDiagnosticsStatus, R.id.tvDiagnosticsInternet, R.id.tvDiagnosticsServer, R.id.tvDiagnosticsCatalog).map(::text))
        // Response time and database size vary between runs, so only their format is checked.
        assertTrue(text(R.id.tvDiagnosticsResponseTime).matches(Regex("\\d+ ms")))
        assertTrue(text(R.id.tvDiagnosticsDatabase).startsWith("Correcta · "))
        assertTrue(text(R.id.tvDiagnosticsDevice).isNotBlank() && text(R.id.tvDiagnosticsAndroid).startsWith("Android "))
        // Diagnostics must have requested the server root path "/", which appears among the
        // requests XtreamStub records.
        assertTrue(XtreamStub.requests.any { it.requestUrl!!.encodedPath == "/" })
    }

    @Test fun resetProgressThenResetDataEachAfterItsConfirmation() {
        // A favorite and a 30,000 of 100,000 ms progress item are seeded directly, so each reset
        // has something to clear.
        val favorites = FavoritesManager(context)
        val progress = ContinueWatchingManager(context)
        favorites.addFavorite(Movie(name = "La Última Misión", streamId = 2001, category = "movie"))
        progress.saveItem(ContinueItem(contentKey = "MOVIE_2001", contentType = "MOVIE", title = "La Última Misión",
            streamUrl = "${XtreamStub.BASE_URL}movie/ana/clave/2001.mp4", positionMs = 30_000, durationMs = 100_000, movieId = 2001))

        click(R.id.btnPlayer)
        assertTrue(visible(R.id.playerPanel))
        assertEquals("Gestión del progreso de reproducción", text(R.id.tvSettingsSubtitle))
        click(R.id.btnResetProgress)
        assertEquals(1, progress.getItems().size) // nothing before the confirmation
        confirm("Restablecer progreso")
        assertTrue(progress.getItems().isEmpty())
        // Resetting progress leaves favorites untouched; only the data reset below clears them.
        assertEquals(1, favorites.getFavorites().size)

        // The catalogue panel is opened before btnResetData is clicked.
        click(R.id.btnCatalog)
        click(R.id.btnResetData)
        confirm("Restablecer datos personales")
        assertTrue(favorites.getFavorites().isEmpty())
    }

    @Test fun appearanceAndInformationShowTheWelcomePanelWithANotice() {
        // The account panel is opened first, so the test shows that choosing Appearance or
        // Information hides it in favour of the welcome panel.
        listOf(R.id.btnAppearance to "Apariencia", R.id.btnInformation to "Información").forEach { (button, name) ->
            click(R.id.btnAccount)
            click(button)
            assertTrue(visible(R.id.settingsWelcomePanel) && !visible(R.id.accountPanel))
            assertEquals(name, text(R.id.tvSettingsSubtitle))
            // Each unfinished section also shows a toast that names it.
            assertEquals("$name estará disponible próximamente", ShadowToast.getTextOfLatestToast())
        }
    }
}
