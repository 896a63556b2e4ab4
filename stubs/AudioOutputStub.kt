// Stand-in for the device's audio output under Robolectric: the sound the player writes is played
// at the pace of the (Robolectric) clock instead of at once, so playback moves in step with time as
// on a device. Tests that play install it with @Config(shadows = [AudioOutputStub::class]).
package com.ixrivik.player.stubs

import android.media.AudioTrack
import android.os.SystemClock
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowAudioTrack

@Implements(AudioTrack::class)
class AudioOutputStub : ShadowAudioTrack() {
    @RealObject private lateinit var track: AudioTrack
    private var framesPlayed = 0L
    private var playingSince = -1L

    private fun frames(): Long {
        val running = if (playingSince < 0) 0L else (SystemClock.uptimeMillis() - playingSince) * track.sampleRate / 1000
        return minOf(framesPlayed + running, super.getPlaybackHeadPosition().toLong())
    }

    @Implementation
    override fun getPlaybackHeadPosition(): Int = frames().toInt()

    @Implementation
    override fun play() {
        super.play()
        if (playingSince < 0) playingSince = SystemClock.uptimeMillis()
    }

    @Implementation
    protected fun native_pause() {
        framesPlayed = frames()
        playingSince = -1L
    }

    @Implementation
    override fun flush() {
        super.flush()
        framesPlayed = 0L
        if (playingSince >= 0) playingSince = SystemClock.uptimeMillis()
    }
}
