/*
 * Round-trips GifWriter output through Glide's StandardGifDecoder. One test writes three solid
 * frames and reads back the frame count, size, loop count, per-frame delays and center colors; the
 * other writes a large gradient animation and checks that AvatarEncoding.gif shrinks it while
 * keeping every frame. The shared decoder helper asserts that the bytes parse before either test
 * uses them.
 */
package org.torravik.profile

import android.graphics.Bitmap
import com.bumptech.glide.gifdecoder.GifDecoder
import com.bumptech.glide.gifdecoder.StandardGifDecoder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class GifWriterTest {
    private val colors = intArrayOf(0xFFFF0000.toInt(), 0xFF00FF00.toInt(), 0xFF0000FF.toInt())

    /**
     * A BitmapProvider that allocates fresh buffers and releases nothing, which is enough for a
     * single decode; apply asserts the read succeeded before the decoder is returned.
     */
    private fun decoder(gif: ByteArray) = StandardGifDecoder(object : GifDecoder.BitmapProvider {
        override fun obtain(width: Int, height: Int, config: Bitmap.Config) = Bitmap.createBitmap(width, height, config)
        override fun obtainByteArray(size: Int) = ByteArray(size)
        override fun obtainIntArray(size: Int) = IntArray(size)
        override fun release(bitmap: Bitmap) {}
        override fun release(bytes: ByteArray) {}
        override fun release(array: IntArray) {}
    }).apply { assertEquals(GifDecoder.STATUS_OK, read(gif)) }

    @Test
    fun writtenGifDecodesFrameByFrame() {
        val (w, h) = 40 to 30
        // Three solid frames, one per color, with delays of 100, 200 and 300 ms.
        val gif = GifWriter.write(w, h, colors.map { c -> IntArray(w * h) { c } }, listOf(100, 200, 300))

        assertTrue(AvatarEncoding.isGif(gif))
        val decoder = decoder(gif)
        assertEquals(3, decoder.frameCount)
        assertEquals(w, decoder.width)
        // A loop count of 0, which in GIF's Netscape extension means loop forever.
        assertEquals(0, decoder.netscapeLoopCount)
        for ((i, c) in colors.withIndex()) {
            // advance moves to frame i before getDelay(i) and nextFrame read it; only the center
            // pixel is compared.
            decoder.advance()
            assertEquals(listOf(100, 200, 300)[i], decoder.getDelay(i))
            assertEquals(c, decoder.nextFrame!!.getPixel(w / 2, h / 2))
        }
    }

    @Test
    fun avatarGifIsShrunkAndKeepsItsFrames() {
        val (w, h) = 512 to 128
        // A gradient so the palette and the LZW table both fill up.
        val frames = colors.map { c -> IntArray(w * h) { p -> c xor ((p % w) shl 8) xor (p / w) } }
        // AvatarEncoding.gif returns a nullable result; a null here fails the test through !!.
        val out = AvatarEncoding.gif(GifWriter.write(w, h, frames, listOf(10, 10, 10)))!!

        val decoder = decoder(out)
        assertEquals(3, decoder.frameCount)
        // 512 by 128 comes back as 256 by 64, halved on both sides with the 4:1 shape kept.
        assertEquals(256 to 64, decoder.width to decoder.height)
        // Frames written with 10 ms delays come back with 100 ms.
        assertEquals(100, decoder.getDelay(0))
    }
}
