package com.torravik.sdk

import android.media.AudioTrack
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAudioTrack
import org.torravik.stubs.ShadowAudioTrackShorts

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowAudioTrackShorts::class])
class AudioPlaybackEngineTest {
    @Test
    fun samplesAfterAStopPlayOnTheTrackThatStartsAgain() {
        val states = mutableListOf<Int>()
        ShadowAudioTrack.addAudioDataListener { track, _, _ -> states += track.playState }
        AudioPlaybackEngine().apply { start(); stop(); playPCM(ShortArray(480)) }
        assertEquals(listOf(AudioTrack.PLAYSTATE_PLAYING), states)
    }
}
