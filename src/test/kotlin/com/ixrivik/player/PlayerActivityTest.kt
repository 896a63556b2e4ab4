/*
 * Exercises the full-screen player with streams from the Xtream stub. open() builds the stream
 * URL, copies typed extras into the intent and launches PlayerActivity, keeping the controller so
 * stop() can tear it down. Playback runs on the player's own thread, so until() polls a condition
 * while advancing the main looper. The tests cover titles, resume and saved progress, track
 * selection, screen mode, offline errors and retry, repeated live failures, D-pad channel
 * switching and recorded stream failures. Tests that open several activities destroy each one
 * before opening the next, because open() replaces the controller.
 */
package com.ixrivik.player

import android.app.Activity
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.media3.common.C
import androidx.media3.common.Player
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import com.ixrivik.player.continuewatching.ContinueWatchingManager
import com.ixrivik.player.health.ContentHealthManager
import com.ixrivik.player.stubs.AudioOutputStub
import com.ixrivik.player.stubs.XtreamStub
import com.ixrivik.player.ui.texts
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [AudioOutputStub::class])
class PlayerActivityTest {
    private val context = freshApp()
    /**
     * The format arguments are kind, id and extension. For example, live, 1001 and ts give the
     * base URL followed by live/ana/clave/1001.ts.
     */
    private val base = "${XtreamStub.BASE_URL}%s/ana/clave/%d.%s"
    private lateinit var controller: ActivityController<PlayerActivity>

    @Before fun start() {
        XtreamStub.start()
        XtreamStub.addAccount("ana", "clave")
    }

    @After fun stop() {
        controller.pause().stop().destroy()
        XtreamStub.stop()
    }

    private fun open(kind: String, id: Int, ext: String, type: String, vararg extras: Pair<String, Any>): PlayerActivity {
        val intent = Intent(context, PlayerActivity::class.java)
            .putExtra("STREAM_URL", base.format(kind, id, ext))
            .putExtra("CONTENT_TYPE", type)
        // Int and Long values stay typed so the activity can read them as numbers. A list becomes
        // a string list with each element's toString(). Any other value is stored as a string.
        extras.forEach { (key, value) ->
            when (value) {
                is Int -> intent.putExtra(key, value)
                is Long -> intent.putExtra(key, value)
                is ArrayList<*> -> intent.putStringArrayListExtra(key, value.map { it.toString() } as ArrayList<String>)
                else -> intent.putExtra(key, value.toString())
            }
        }
        controller = Robolectric.buildActivity(PlayerActivity::class.java, intent).setup()
        return controller.get()
    }

    /**
     * The double-bang throws if the view has no player attached yet.
     */
    private val Activity.player: Player get() = findViewById<PlayerView>(R.id.playerView).player!!


    /** Runs the main looper and the clock until the condition holds; the player works on its own thread. */
    private fun until(what: String, condition: () -> Boolean) {
        // The 20-second limit is wall time. Each pass advances the looper clock by 100 ms and
        // sleeps 2 ms so the player thread can run.
        val deadline = System.currentTimeMillis() + 20_000
        while (System.currentTimeMillis() < deadline) {
            if (condition()) return
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(2)
        }
        fail("timed out waiting for $what")
    }

    /**
     * The network always has internet capability, but it is marked validated only when on. Offline
     * here means connected but not validated.
     */
    private fun online(on: Boolean) {
        val connectivity = context.getSystemService(ConnectivityManager::class.java)!!
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            if (on) shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        })
    }

    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

    private fun chooseInLatestDialog(label: String) {
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        val list = dialog.listView
        // This picks the first item whose label starts with the given text. It throws if none
        // matches.
        val index = (0 until list.adapter.count).first { list.adapter.getItem(it).toString().startsWith(label) }
        list.performItemClick(list.adapter.getView(index, null, list), index, list.adapter.getItemId(index))
        // Idling runs the click handler, which may open the next dialog that the following call
        // reads.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test fun playsAChannelAMovieAndAnEpisodeWithTheirTitles() {
        val channel = open("live", 1001, "ts", "LIVE", "CHANNEL_NAME" to "Noticias 24 Horas")
        until("the channel plays") { channel.player.isPlaying }
        assertEquals("Noticias 24 Horas", channel.text(R.id.tvPlayerContentTitle))
        // A full pause, stop and restart checks that playback resumes when the screen is shown
        // again.
        controller.pause().stop().restart().resume()
        until("the channel plays again on return") { channel.player.isPlaying }
        // Destroyed here because the next open() overwrites the controller, and stop() would only
        // take down the last one.
        controller.pause().stop().destroy()

        val movie = open("movie", 2001, "mp4", "MOVIE", "CHANNEL_NAME" to "La Última Misión", "MOVIE_ID" to 2001)
        until("the movie plays") { movie.player.isPlaying }
        assertEquals("La Última Misión", movie.text(R.id.tvPlayerContentTitle))
        controller.pause().stop().destroy()

        val episode = open("series", 4002, "mp4", "SERIES", "SERIES_TITLE" to "Crónicas del Puerto",
            "SEASON_NUMBER" to 1, "EPISODE_NUMBER" to 2, "EPISODE_TITLE" to "El regreso", "EPISODE_ID" to 4002)
        until("the episode plays") { episode.player.isPlaying }
        assertEquals("Crónicas del Puerto", episode.text(R.id.tvPlayerContentTitle))
        // The second title line joins the season, episode number and episode title with bullets.
        assertEquals("Temporada 1  •  Episodio 2  •  El regreso", episode.text(R.id.tvPlayerEpisodeInfo))
    }

    @Test fun aMovieResumesWhereItWasAndItsProgressIsKept() {
        val movie = open("movie", 2001, "mp4", "MOVIE", "CONTENT_KEY" to "MOVIE_2001", "CHANNEL_NAME" to "La Última Misión",
            "MOVIE_ID" to 2001, "START_POSITION_MS" to 20_000L)
        until("the movie plays") { movie.player.isPlaying }
        // Playback must start at the requested 20 s or later, not from the beginning.
        assertTrue(movie.player.currentPosition >= 20_000)

        val watching = ContinueWatchingManager(context)
        // Progress must be saved during playback, before any stop.
        until("progress is saved while playing") { watching.getItem("MOVIE_2001") != null }
        controller.pause().stop()
        val saved = watching.getItem("MOVIE_2001")!!
        // Once stopped, the saved position equals the player's current position.
        assertEquals(movie.player.currentPosition, saved.positionMs)
        // The stub's movie lasts 60 s.
        assertEquals(60_000L, saved.durationMs)
        assertEquals("La Última Misión", saved.title)
    }

    @Test fun theTrackButtonListsTracksAndAppliesTheChoiceSpanishFirst() {
        val movie = open("movie", 2002, "mkv", "MOVIE", "MOVIE_ID" to 2002)
        until("the movie plays") { movie.player.isPlaying }
        // Gives the language of the first format in each selected group of the given track type.
        fun selected(type: Int) = movie.player.currentTracks.groups.filter { it.type == type && it.isSelected }.map { it.getTrackFormat(0).language }
        // Spanish audio is chosen on its own at start.
        assertEquals(listOf("es"), selected(C.TRACK_TYPE_AUDIO))

        movie.findViewById<View>(R.id.btnTracks).performClick()
        chooseInLatestDialog("Audio")
        val options = (ShadowDialog.getLatestDialog() as AlertDialog).listView.let { list -> (0 until list.adapter.count).map { list.adapter.getItem(it).toString() } }
        // The audio list has three entries.
        assertEquals(3, options.size)
        // The English entry is picked by a fragment of its label.
        chooseInLatestDialog(options.first { it.contains("ngl") })
        until("English is heard") { selected(C.TRACK_TYPE_AUDIO) == listOf("en") }

        movie.findViewById<View>(R.id.btnTracks).performClick()
        chooseInLatestDialog("Subtítulos")
        // Picks the second subtitle entry, which the wait below expects to select Spanish text.
        chooseInLatestDialog((ShadowDialog.getLatestDialog() as AlertDialog).listView.adapter.getItem(1).toString())
        until("the subtitles show") { selected(C.TRACK_TYPE_TEXT) == listOf("es") }
    }

    @Test fun theScreenModeButtonSwitchesBetweenExpandedAndNormal() {
        val movie = open("movie", 2001, "mp4", "MOVIE")
        val button = movie.findViewById<TextView>(R.id.btnScreenMode)
        val view = movie.findViewById<PlayerView>(R.id.playerView)
        // The first click fills the screen. The label then names the mode the next click returns
        // to.
        button.performClick()
        assertEquals("NORMAL", button.text.toString())
        assertEquals(AspectRatioFrameLayout.RESIZE_MODE_FILL, view.resizeMode)
        button.performClick()
        assertEquals("EXPANDIR", button.text.toString())
        assertEquals(AspectRatioFrameLayout.RESIZE_MODE_FIT, view.resizeMode)
    }

    @Test fun withoutConnectionTheErrorPanelShowsAndRetryPlaysAgain() {
        online(false)
        // The stub refuses the stream and the network is unvalidated, so playback cannot start
        // when the player opens.
        XtreamStub.refusedStreams += 2001
        val movie = open("movie", 2001, "mp4", "MOVIE")
        // This is checked right after setup with no waiting, so the panel must show during launch.
        assertEquals(View.VISIBLE, movie.findViewById<View>(R.id.networkErrorContainer).visibility)

        online(true)
        XtreamStub.refusedStreams.clear()
        movie.findViewById<View>(R.id.btnRetryConnection).performClick()
        until("the movie plays") { movie.player.isPlaying }
        assertEquals(View.GONE, movie.findViewById<View>(R.id.networkErrorContainer).visibility)
        controller.pause().stop().destroy()

        online(false)
        val channel = open("live", 1001, "ts", "LIVE")
        // For the live channel, the connection returns after opening but before retry is pressed.
        online(true)
        channel.findViewById<View>(R.id.btnRetryConnection).performClick()
        until("the channel plays") { channel.player.isPlaying }
    }

    @Test fun aLiveChannelThatKeepsFailingStopsRecoveringAndSaysSo() {
        XtreamStub.refusedStreams += 1001
        open("live", 1001, "ts", "LIVE")
        until("the error is shown") { ShadowToast.getTextOfLatestToast() == "El servidor respondió con un error." }
        // More than two requests for the stream show that recovery was retried before the error
        // was given.
        assertTrue(XtreamStub.requests.count { it.path!!.endsWith("/1001.ts") } > 2)
    }

    @Test fun upAndDownOpenTheChannelPanelLeftAndRightChangeChannel() {
        val names = arrayListOf("Noticias 24 Horas", "Canal Informativo", "Fútbol En Vivo HD")
        val channel = open("live", 1001, "ts", "LIVE", "CHANNEL_NAME" to names[0], "LIVE_CHANNEL_INDEX" to 0,
            "LIVE_CHANNEL_URLS" to arrayListOf(1001, 1002, 1003).map { base.format("live", it, "ts") }.let { ArrayList(it) },
            "LIVE_CHANNEL_NAMES" to names, "LIVE_CHANNEL_CATEGORIES" to arrayListOf("Noticias", "Noticias", "Deportes"))
        until("the channel plays") { channel.player.isPlaying }
        val root = channel.window.decorView

        // DOWN opens the channel panel, which shows its heading and every channel name. BACK
        // closes it.
        channel.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN))
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(root.texts().containsAll(listOf("CANALES") + names))
        channel.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        assertFalse(root.texts().contains("CANALES"))

        // RIGHT moves from index 0 to index 1, which is stream 1002.
        channel.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT))
        until("the next channel plays") {
            channel.player.currentMediaItem?.localConfiguration?.uri.toString().endsWith("/1002.ts") && channel.player.isPlaying
        }
        channel.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT))
        // Two LEFT presses from index 1 go to index 0 and then wrap to index 2, which is stream
        // 1003.
        channel.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT))
        until("the last channel plays") { channel.player.currentMediaItem?.localConfiguration?.uri.toString().endsWith("/1003.ts") }
        assertEquals(names[2], channel.text(R.id.tvPlayerContentTitle))
    }

    @Test fun aFailedStreamIsRecordedUnderTheKeyTheListsRead() {
        XtreamStub.refusedStreams += 2003
        open("movie", 2003, "mp4", "MOVIE", "MOVIE_ID" to 2003)
        val health = ContentHealthManager(context)
        // The failure is recorded under a lowercase key made from the content type and id, and
        // counts one consecutive failure.
        until("the check is recorded") { health.getRecord("movie_2003").consecutiveFailures == 1 }
    }
}
