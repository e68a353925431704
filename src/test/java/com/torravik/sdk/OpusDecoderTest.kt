package com.torravik.sdk

import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class OpusDecoderTest {
    @Test
    fun aClosedDecoderDecodesNothing() {
        val decoder = OpusDecoder()
        decoder.close()
        decoder.close()
        assertNull(decoder.decode(null))
    }
}
