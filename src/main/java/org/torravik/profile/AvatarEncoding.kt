package org.torravik.profile

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ImageDecoder
import android.graphics.Paint
import android.graphics.RectF
import com.bumptech.glide.gifdecoder.GifDecoder
import com.bumptech.glide.gifdecoder.StandardGifDecoder
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * The ImageDecoder / Canvas work behind the crop dialog — the platform
 * dependencies the pure [AvatarCrop] geometry deliberately keeps out.
 */
object AvatarEncoding {
    /** Whether [data] starts with the GIF magic. */
    fun isGif(data: ByteArray): Boolean =
        data.size >= 6 && String(data, 0, 6, Charsets.US_ASCII).let { it == "GIF87a" || it == "GIF89a" }

    /**
     * A resized animated GIF of [data] (≤ 256 px, ≤ 60 frames, ≥ 100 ms per
     * frame for delays under 20 ms). Null when [data] isn't a decodable GIF.
     */
    fun gif(data: ByteArray): ByteArray? = runCatching {
        val decoder = StandardGifDecoder(PlainBitmaps)
        decoder.setDefaultBitmapConfig(Bitmap.Config.ARGB_8888)
        if (decoder.read(data) != GifDecoder.STATUS_OK || decoder.frameCount == 0) return null
        // Frames are only ever shrunk. For example, 512×256 gives scale 0.5 and a 256×128 output.
        val scale = min(1f, ProfileInput.GIF_PIXEL.toFloat() / maxOf(decoder.width, decoder.height))
        // Very thin GIFs could round a side to 0, which createScaledBitmap rejects.
        val width = (decoder.width * scale).roundToInt().coerceAtLeast(1)
        val height = (decoder.height * scale).roundToInt().coerceAtLeast(1)
        val frames = mutableListOf<IntArray>()
        val delays = mutableListOf<Int>()
        for (i in 0 until min(decoder.frameCount, ProfileInput.GIF_FRAMES)) {
            // advance() moves to the frame that nextFrame then renders, so it must come first on
            // every pass. Frames past the 60th are dropped.
            decoder.advance()
            val frame = decoder.nextFrame ?: return null
            val scaled = Bitmap.createScaledBitmap(frame, width, height, true)
            val pixels = IntArray(width * height)
            scaled.getPixels(pixels, 0, width, 0, 0, width, height)
            frames += pixels
            // The delay is read after advance() so it belongs to the frame just captured.
            val delayMs = decoder.getDelay(decoder.currentFrameIndex)
            delays += if (delayMs < 20) 100 else delayMs // delays under 20 ms play at 100 ms
        }
        GifWriter.write(width, height, frames, delays)
    }.getOrNull()

    /** The picked bitmap decoded down to [AvatarCrop.WORKING_PIXEL] for cropping. */
    fun working(data: ByteArray): Bitmap? = runCatching {
        ImageDecoder.decodeBitmap(ImageDecoder.createSource(ByteBuffer.wrap(data))) { decoder, info, _ ->
            val scale = min(1f, AvatarCrop.WORKING_PIXEL.toFloat() / maxOf(info.size.width, info.size.height))
            decoder.setTargetSize(
                (info.size.width * scale).toInt().coerceAtLeast(1),
                (info.size.height * scale).toInt().coerceAtLeast(1),
            )
            // A software bitmap can be drawn onto the plain Canvas that cropped() uses.
            decoder.allocator = ImageDecoder.ALLOCATOR_SOFTWARE
        }
    }.getOrNull()

    /** Renders the square source region (left, top, side) to a 512 px JPEG. */
    fun cropped(bitmap: Bitmap, left: Float, top: Float, side: Float): ByteArray {
        val output = Bitmap.createBitmap(ProfileInput.AVATAR_PIXEL, ProfileInput.AVATAR_PIXEL, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(output)
        canvas.drawColor(Color.WHITE) // transparent PNGs must not turn black in JPEG
        // Maps source pixels to output pixels. For example, side 1024 gives factor 0.5, and left
        // 100 draws the bitmap starting at x = −50.
        val factor = ProfileInput.AVATAR_PIXEL.toFloat() / side
        // The whole bitmap is placed so the chosen square fills 512×512. Everything outside it
        // falls off the canvas.
        canvas.drawBitmap(
            bitmap,
            null,
            RectF(-left * factor, -top * factor, (bitmap.width - left) * factor, (bitmap.height - top) * factor),
            Paint(Paint.FILTER_BITMAP_FLAG),
        )
        // The JPEG quality is 70.
        return ByteArrayOutputStream().also { output.compress(Bitmap.CompressFormat.JPEG, 70, it) }.toByteArray()
    }

    /** Plain (non-pooled) frame buffers; release is a no-op. */
    private object PlainBitmaps : GifDecoder.BitmapProvider {
        override fun obtain(width: Int, height: Int, config: Bitmap.Config) =
            Bitmap.createBitmap(width, height, config)
        override fun obtainByteArray(size: Int) = ByteArray(size)
        override fun obtainIntArray(size: Int) = IntArray(size)
        override fun release(bitmap: Bitmap) {}
        override fun release(bytes: ByteArray) {}
        override fun release(array: IntArray) {}
    }
}
