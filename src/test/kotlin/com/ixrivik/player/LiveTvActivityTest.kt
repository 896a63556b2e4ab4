/*
 * Drives the live TV screen in Robolectric against the Xtream stub. Before each test, the catalog
 * is synced for one account, the activity is launched with that account's credentials, and the
 * test waits until the channel list is filled. The helpers find list rows by their text, pick a
 * category by clicking its row and waiting for the filtered list, and send D-pad keys while
 * advancing the main looper. The tests check category filtering, preview playback, the intent that
 * opens the full player, and focus moves between the two lists and the preview.
 */
package com.ixrivik.player

import android.content.Intent
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.widget.TextView
import androidx.media3.ui.PlayerView
import androidx.recyclerview.widget.RecyclerView
import androidx.test.platform.app.InstrumentationRegistry
import com.ixrivik.player.database.sync.CatalogSyncManager
import com.ixrivik.player.stubs.AudioOutputStub
import com.ixrivik.player.stubs.XtreamStub
import com.ixrivik.player.ui.idleUntil
import com.ixrivik.player.ui.savePicture
import com.ixrivik.player.ui.texts
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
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
import java.time.Duration

/**
 * A landscape screen of 960 by 540 dp holds both lists and the preview. NATIVE graphics mode
 * renders real pixels, which savePicture needs. The audio output shadow replaces the platform's
 * audio output for the player.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land", shadows = [AudioOutputStub::class])
class LiveTvActivityTest {
    private val context = freshApp()
    private lateinit var controller: ActivityController<LiveTvActivity>
    /**
     * This is a getter, so it always reads the controller that start() assigned for the current
     * test.
     */
    private val live get() = controller.get()

    @Before fun start() {
        XtreamStub.start()
        XtreamStub.addAccount("ana", "clave")
        // runBlocking holds setup until the sync call returns, so the catalog exists before the
        // activity queries it.
        runBlocking { CatalogSyncManager.getInstance(context).syncIfNeeded("ana", "clave", XtreamStub.BASE_URL) }
        // Focus is driven as from a remote. Outside touch mode, rows can take focus through
        // requestFocus and D-pad keys.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false)
        val intent = Intent(context, LiveTvActivity::class.java)
            .putExtra("USERNAME", "ana").putExtra("PASSWORD", "clave").putExtra("SERVER_URL", XtreamStub.BASE_URL)
        // setup() takes the activity through create, start and resume.
        controller = Robolectric.buildActivity(LiveTvActivity::class.java, intent).setup()
        // Five is the full channel count shown before any category is chosen. choose() relies on
        // the count dropping below it.
        idleUntil("the channels") { channels().size == 5 }
    }

    @After fun stop() {
        // The activity is taken down through its lifecycle before the stub server stops.
        controller.pause().stop().destroy()
        XtreamStub.stop()
    }

    private fun list(id: Int) = live.findViewById<RecyclerView>(id)
    private fun channels() = list(R.id.rvLiveChannels).texts()
    /**
     * Only attached child views are searched, so the title must be on screen. first() throws if no
     * row contains it.
     */
    private fun row(id: Int, title: String): View = list(id).let { rv -> (0 until rv.childCount).map { rv.getChildAt(it) }.first { title in it.texts() } }
    private fun choose(category: String) {
        row(R.id.rvLiveCategories, category).performClick()
        // Both conditions are needed. The header can change before the list is refiltered, and the
        // unfiltered list still holds all five channels.
        idleUntil("the category's channels") { live.findViewById<TextView>(R.id.tvSelectedCategory).text == category && channels().size < 5 }
    }
    private fun key(view: View, code: Int) {
        view.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))
        // Advancing the looper by 100 ms lets posted focus and selection work run before the next
        // assertion.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
    }

    @Test fun categoriesListTheirChannels() {
        // The all-channels entry comes first, followed by the categories in catalog order.
        assertEquals(listOf("TODOS", "Noticias", "Deportes", "Infantiles"), list(R.id.rvLiveCategories).texts())
        choose("Deportes")
        assertEquals(listOf("Fútbol En Vivo HD", "Deportes Extra"), channels())
        live.window.decorView.savePicture("live_tv")
    }

    @Test fun aChannelPlaysInThePreviewAndOpensThePlayerWithItsCategory() {
        choose("Deportes")
        row(R.id.rvLiveChannels, "Deportes Extra").performClick()
        val preview = live.findViewById<PlayerView>(R.id.playerPreview)
        // The clock advances inside the condition because playback state changes only as the
        // looper runs.
        idleUntil("the preview plays") { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); preview.player?.isPlaying == true }
        assertEquals("Deportes Extra", live.findViewById<TextView>(R.id.tvPreviewChannelName).text)
        // The activity is stopped and restarted to check that the preview resumes when the screen
        // is shown again.
        controller.pause().stop().restart().resume()
        idleUntil("the preview plays on return") { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); preview.player?.isPlaying == true }

        live.findViewById<View>(R.id.previewContainer).performClick()
        val player = shadowOf(live).nextStartedActivity
        assertEquals(PlayerActivity::class.java.name, player.component!!.className)
        // The clicked channel is second in the filtered list, so its URL matches the second entry
        // of the list below, with index 1.
        assertEquals("http://stream-host.example/live/ana/clave/1004.ts", player.getStringExtra("STREAM_URL"))
        assertEquals(listOf("http://stream-host.example/live/ana/clave/1003.ts", "http://stream-host.example/live/ana/clave/1004.ts"),
            player.getStringArrayListExtra("LIVE_CHANNEL_URLS"))
        assertEquals(listOf("Fútbol En Vivo HD", "Deportes Extra"), player.getStringArrayListExtra("LIVE_CHANNEL_NAMES"))
        // There is one category per channel, parallel to the URL and name lists.
        assertEquals(listOf("Deportes", "Deportes"), player.getStringArrayListExtra("LIVE_CHANNEL_CATEGORIES"))
        assertEquals(1, player.getIntExtra("LIVE_CHANNEL_INDEX", -1))
    }

    @Test fun aChannelWithoutContainerPlaysOverHlsInThePreview() {
        choose("Infantiles")
        row(R.id.rvLiveChannels, "Dibujos Animados").performClick()
        val preview = live.findViewById<PlayerView>(R.id.playerPreview)
        idleUntil("the preview plays") { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); preview.player?.isPlaying == true }
        // A channel with no container format is requested as an HLS playlist rather than a .ts
        // stream.
        assertEquals("http://stream-host.example/live/ana/clave/1005.m3u8", preview.player!!.currentMediaItem!!.localConfiguration!!.uri.toString())
        // The stub must have served a media segment, which shows that the player went past the
        // playlist.
        assertTrue(XtreamStub.requests.any { it.path!!.endsWith("/1005.0.m4s") })
    }

    @Test fun theDpadMovesBetweenTheCategoriesTheChannelsAndThePreview() {
        // In this category, Canal Informativo sits directly above Noticias 24 Horas, so UP moves
        // from the second row to the first.
        choose("Noticias")
        val first = row(R.id.rvLiveChannels, "Noticias 24 Horas")
        first.requestFocus()
        key(first, KeyEvent.KEYCODE_DPAD_UP)
        assertTrue(row(R.id.rvLiveChannels, "Canal Informativo").isFocused)

        key(row(R.id.rvLiveChannels, "Canal Informativo"), KeyEvent.KEYCODE_DPAD_RIGHT)
        val preview = live.findViewById<View>(R.id.previewContainer)
        assertTrue(preview.isFocused)
        key(preview, KeyEvent.KEYCODE_DPAD_LEFT)
        // single() fails unless exactly one channel row holds focus after coming back from the
        // preview.
        val focusedRow = list(R.id.rvLiveChannels).let { rv -> (0 until rv.childCount).map { rv.getChildAt(it) }.single { it.isFocused } }

        key(focusedRow, KeyEvent.KEYCODE_DPAD_LEFT)
        val category = row(R.id.rvLiveCategories, "Noticias")
        assertTrue(category.isFocused)
        // Pressing RIGHT on a category must leave focus on that category rather than moving it
        // into the channel list.
        key(category, KeyEvent.KEYCODE_DPAD_RIGHT)
        assertTrue(category.isFocused)
    }
}
