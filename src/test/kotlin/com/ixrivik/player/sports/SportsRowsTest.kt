/*
 * Renders three sports events through the TV row adapter and the mobile row adapter, and saves a
 * picture of each row. It checks each card's texts, the live status tint, and the focus and click
 * callbacks. One event is a full live match, one lacks its label and display time, and one lacks
 * its league and away team, so the cards' fallback texts are covered. Both adapters must produce
 * the same cards, but the mobile one groups two cards per column.
 */
package com.ixrivik.player.sports

import android.graphics.Color
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.ixrivik.player.R
import com.ixrivik.player.ui.ScreenHost
import com.ixrivik.player.ui.idle
import com.ixrivik.player.ui.savePicture
import com.ixrivik.player.ui.texts
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Native graphics and a fixed 960x540 dp landscape mdpi screen make the saved pictures real pixels
 * at a stable size.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
class SportsRowsTest {
    private val events = listOf(
        SportsEvent(id = "1", league = SportsLeague(name = "LaLiga"), homeTeam = SportsTeam(name = "Sevilla"), awayTeam = SportsTeam(name = "Betis"),
            status = "live", statusLabel = "EN VIVO", displayTime = "20:00", statusDetail = "2T 67'", homeScore = 2, awayScore = 1),
        SportsEvent(id = "2", league = SportsLeague(sourceName = "Liga MX"), homeTeam = SportsTeam(name = "América"), awayTeam = SportsTeam(name = "Chivas"),
            statusLabel = "", localTime = "21:30"),
        SportsEvent(id = "3", homeTeam = SportsTeam(name = "Boca"), status = "finished", statusLabel = "FINAL", homeScore = 0, awayScore = 0)
    )
    /**
     * Logs the callbacks in call order. JUnit makes a new instance for each test, so the log
     * starts empty every time.
     */
    private val seen = mutableListOf<String>()

    /**
     * Clears Glide after each test so no image loading state carries over into the next one.
     */
    @After fun stop() = Glide.tearDown()

    /** Shows the events in a row on the screen; gives each column's cards. */
    private fun show(adapter: RecyclerView.Adapter<*>, name: String): List<List<View>> {
        val screen = ScreenHost.start()
        val list = RecyclerView(screen).apply {
            layoutManager = LinearLayoutManager(screen, RecyclerView.HORIZONTAL, false)
            this.adapter = adapter
        }
        screen.setContentView(list)
        idle()
        screen.window.decorView.savePicture(name)
        // Each child of the RecyclerView is taken as a column, and that column's own children are
        // taken as its cards.
        return (0 until list.childCount).map { column -> (list.getChildAt(column) as ViewGroup).let { c -> (0 until c.childCount).map(c::getChildAt) } }
    }

    private fun checkEvents(cards: List<View>) {
        // league, home team, score or VS, status, away team, time and detail
        assertEquals(listOf("LaLiga", "Sevilla", "2 - 1", "EN VIVO", "Betis", "20:00  •  2T 67'"), cards[0].texts())
        // The second event has only a source league name, an empty label and a local time. Its
        // card shows these, with PRÓXIMO in place of the label.
        assertEquals(listOf("Liga MX", "América", "VS", "PRÓXIMO", "Chivas", "21:30"), cards[1].texts())
        // The third event has no league, away team or time, so DEPORTE and Visitante are shown and
        // no time text is visible.
        assertEquals(listOf("DEPORTE", "Boca", "0 - 0", "FINAL", "Visitante"), cards[2].texts())
        assertEquals(Color.parseColor("#B91C1C"), cards[0].findViewById<TextView>(R.id.tvSportsStatus).backgroundTintList!!.defaultColor)
    }

    @Test fun tvRowShowsEachEventAndReportsFocusAndClick() {
        val adapter = SportsHomeAdapter(onItemFocused = { seen += "focus ${it.id}" }, onItemClicked = { seen += "click ${it.id}" })
        adapter.submitItems(events)
        val columns = show(adapter, "rows_sports")

        // The TV adapter puts all three cards in a single column.
        assertEquals(listOf(3), columns.map { it.size })
        checkEvents(columns[0])
        // the remote's first key press leaves touch mode, which focuses the first card; then the next one
        columns[0][1].requestFocusFromTouch()
        columns[0][1].performClick()
        assertEquals(listOf("focus 1", "focus 2", "click 2"), seen)
    }

    @Test fun mobileRowShowsTwoEventsAColumnAndTakesTheRemotesOk() {
        val adapter = SportsHomeMobileAdapter(onItemFocused = { seen += "focus ${it.id}" }, onItemClicked = { seen += "click ${it.id}" })
        adapter.submitItems(events)
        val columns = show(adapter, "rows_sports_mobile")

        // flatten gives four views, the fourth being the empty slot; checkEvents only looks at the
        // first three.
        checkEvents(columns.flatten())
        // the last column's empty slot keeps its place but cannot be reached
        assertEquals(View.INVISIBLE, columns[1][1].visibility)
        assertEquals(false, columns[1][1].isFocusable)

        columns[1][0].requestFocusFromTouch()
        // Pressing the D-pad centre key on the focused card counts as a click.
        columns[1][0].dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER))
        assertEquals(listOf("focus 1", "focus 3", "click 3"), seen)
    }
}
