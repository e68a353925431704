package org.torravik.profile

import kotlin.math.max
import kotlin.math.min

/**
 * Pure geometry for the crop dialog: how the bitmap fills the cropper, how far
 * it may be panned, and what source rectangle gets cut. No Compose, no pixels.
 */
object AvatarCrop {
    /** Upper zoom bound, as a multiple of the cover scale. */
    const val MAX_ZOOM = 4f

    /** Largest dimension the source bitmap is decoded down to. */
    const val WORKING_PIXEL: Int = 2048

    /** Smallest scale that makes the bitmap cover the whole viewport. */
    fun coverScale(width: Float, height: Float, viewport: Float): Float =
        viewport / min(width, height)

    /**
     * [offsetX]/[offsetY] limited to the pan range where the viewport stays
     * fully covered by the bitmap.
     */
    fun clamped(
        offsetX: Float,
        offsetY: Float,
        zoom: Float,
        width: Float,
        height: Float,
        viewport: Float,
    ): Pair<Float, Float> {
        val scale = coverScale(width, height, viewport) * zoom
        // For example, a 1000×500 bitmap in a 250 viewport at zoom 1 gives scale 0.5, so maxX =
        // (500 − 250) / 2 = 125 and maxY = 0.
        val maxX = max(0f, (width * scale - viewport) / 2f)
        val maxY = max(0f, (height * scale - viewport) / 2f)
        // The max(0f, …) keeps the lower bound at or below the upper one, which coerceIn requires.
        return offsetX.coerceIn(-maxX, maxX) to offsetY.coerceIn(-maxY, maxY)
    }

    /**
     * Source rectangle (left, top, side) that a `scale(zoom)` + `translate(offset)`
     * view shows — the whole bitmap is scaled by [coverScale] × zoom and centred,
     * the viewport being a square floating on top. Inverting that maps the square
     * back to bitmap pixels; always in bounds once [clamped] keeps the cover.
     */
    fun cropRect(
        width: Float,
        height: Float,
        viewport: Float,
        zoom: Float,
        offsetX: Float,
        offsetY: Float,
    ): Triple<Float, Float, Float> {
        val scale = coverScale(width, height, viewport) * zoom
        // The viewport side measured in bitmap pixels. It shrinks as the zoom grows.
        val side = viewport / scale
        // With 1000×500, viewport 250, zoom 1 and offset 0, the scale is 0.5, so side = 500, left
        // = 250 and top = 0.
        return Triple(width / 2f - offsetX / scale - side / 2f, height / 2f - offsetY / scale - side / 2f, side)
    }
}
