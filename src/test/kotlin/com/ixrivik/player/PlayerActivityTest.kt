package com.ixrivik.player

import android.content.Intent
import android.os.Looper
import android.widget.TextView
import androidx.media3.common.C
import androidx.media3.common.Player
import androidx.media3.ui.PlayerView
import com.ixrivik.player.stubs.XtreamStub
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class PlayerActivityTest {
    private val context = freshApp()

    @Before fun start() {
        XtreamStub.start()
        XtreamStub.addAccount("ana", "clave")
    }

    @After fun stop() = XtreamStub.stop()

    private fun waitFor(what: () -> Boolean) {
        val until = System.currentTimeMillis() + 15_000
        while (!what() && System.currentTimeMillis() < until) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            Thread.sleep(2)
        }
    }

    @Test fun playsAMovie() {
        val intent = Intent(context, PlayerActivity::class.java)
            .putExtra("STREAM_URL", "${XtreamStub.BASE_URL}movie/ana/clave/2002.mkv")
            .putExtra("CONTENT_TYPE", "MOVIE")
            .putExtra("CONTENT_KEY", "MOVIE_2002")
            .putExtra("CONTENT_TITLE", "La Última Misión")
            .putExtra("MOVIE_ID", 2002)
        val activity = Robolectric.buildActivity(PlayerActivity::class.java, intent).setup().get()
        val player = activity.findViewById<PlayerView>(R.id.playerView).player!!
        org.robolectric.shadows.ShadowLog.stream = System.out
        waitFor { player.isPlaying }
        println("STATE " + player.playbackState + " err=" + player.playerError + " pwr=" + player.playWhenReady + " supp=" + player.playbackSuppressionReason + " pos=" + player.currentPosition + " dur=" + player.duration)
        assertTrue(player.isPlaying)
        val audio = player.currentTracks.groups.filter { it.type == C.TRACK_TYPE_AUDIO }
        println("AUDIO " + audio.map { it.getTrackFormat(0).language + ":" + it.isSelected })
        println("ALL " + player.currentTracks.groups.map { it.type.toString() + "/" + it.getTrackFormat(0).sampleMimeType })
        assertEquals("La Última Misión", activity.findViewById<TextView>(R.id.tvPlayerContentTitle).text.toString())
    }
}
