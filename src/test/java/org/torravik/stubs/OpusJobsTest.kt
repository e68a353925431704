package org.torravik.stubs

import com.torravik.sdk.OpusDecoder
import com.torravik.sdk.OpusEncoder
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.sin
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The Opus codec as the call audio path uses it: 20 ms frames at 48 kHz, PLC on loss. */
@RunWith(RobolectricTestRunner::class)
class OpusJobsTest {
    @Test
    fun `a tone survives encode and decode, and a lost packet is concealed`() {
        val encoder = OpusEncoder()
        val decoder = OpusDecoder()
        assertTrue(encoder.isEnabled)
        encoder.setBitRate(24_000)
        encoder.setFEC(true)
        val tone = { frame: Int -> ShortArray(960) { (8000 * sin(2 * PI * 440 * (frame * 960 + it) / 48_000)).toInt().toShort() } }
        var decoded = ShortArray(0)
        repeat(5) { frame ->
            val packet = encoder.encode(tone(frame), 960)!!
            assertTrue(packet.size in 3..1275)
            decoded = decoder.decode(packet)!!
        }
        assertEquals(960, decoded.size)
        assertTrue(decoded.maxOf { abs(it.toInt()) } > 2000)
        assertEquals(960, decoder.decode(null)!!.size)
        encoder.close()
        decoder.close()
        assertEquals(null, decoder.decode(null))
    }
}
