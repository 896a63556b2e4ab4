package com.ixrivik.player

import android.app.Activity
import android.content.Intent
import android.os.Looper
import com.ixrivik.player.stubs.SportsStub
import com.ixrivik.player.stubs.XtreamStub
import com.ixrivik.player.ui.idle
import com.ixrivik.player.ui.savePicture
import com.ixrivik.player.ui.texts
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The README's start, not a test (its name is none of Surefire's test patterns, so `mvn test` leaves it
 * out): Robolectric is the device, with the keystore stand-in and a network; the stand-in servers are up
 * with no account, and the launcher activity the manifest declares is started; each screen it reaches is
 * printed (activity and visible texts) and drawn to target/screens/.
 *
 *     mvn -B test -Dtest=StartTheApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
class StartTheApp {
    @Test fun start() {
        // Must run before anything reads the application, keystore or network state.
        freshApp() // the device: its keystore (the stand-in) and a validated network
        XtreamStub.start()
        SportsStub.start()
        try {
            val app = RuntimeEnvironment.getApplication()
            // The first screen is the launcher activity from the manifest.
            var intent: Intent? = app.packageManager.getLaunchIntentForPackage(app.packageName)
            var screen = 0
            while (intent != null) {
                @Suppress("UNCHECKED_CAST")
                val type = Class.forName(intent.component!!.className) as Class<out Activity>
                val activity = Robolectric.buildActivity(type, intent).setup().get()
                // what the screen shows once its own work has come back; the splash waits 1.2 s
                repeat(40) { idle(); Thread.sleep(25) }
                val root = activity.window.decorView
                println("SCREEN ${++screen}: ${type.simpleName}")
                root.texts().filter { it.isNotBlank() }.forEach { println("    $it") }
                root.savePicture("%02d-%s".format(screen, type.simpleName))
                // Reset so the outer loop ends once a screen starts nothing else.
                intent = null
                // Up to 200 rounds of 100 ms looper time, about 20 s in all. Polling stops as soon
                // as an intent appears; the remaining rounds do nothing.
                repeat(200) {
                    if (intent == null) {
                        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
                        intent = shadowOf(activity).nextStartedActivity
                        Thread.sleep(10)
                    }
                }
            }
        } finally {
            // In finally so both stub servers stop even when a screen fails.
            SportsStub.stop()
            XtreamStub.stop()
        }
    }
}
