// Stands in for the host's speaker where Robolectric's ShadowAudioTrack leaves it out: 16-bit PCM
// written as shorts (AudioTrack.write(short[], ...)) is handed on, as little-endian bytes, to the
// shadow's byte path, which takes it in and tells its audio-data listeners.
package org.torravik.stubs

import android.media.AudioTrack
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAudioTrack

@Implements(AudioTrack::class)
class ShadowAudioTrackShorts : ShadowAudioTrack() {
    @Implementation
    protected fun native_write_short(audioData: ShortArray, offsetInShorts: Int, sizeInShorts: Int, format: Int, isBlocking: Boolean): Int {
        val bytes = ByteArray(sizeInShorts * 2)
        for (i in 0 until sizeInShorts) {
            val sample = audioData[offsetInShorts + i].toInt()
            bytes[2 * i] = sample.toByte()
            bytes[2 * i + 1] = (sample shr 8).toByte()
        }
        return native_write_byte(bytes, 0, bytes.size, format, isBlocking) / 2
    }
}
