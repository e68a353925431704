package com.torravik.sdk

import android.view.Surface

/**
 * Rotation rules for camera frames. Degrees are clockwise and always in 0, 90, 180 or 270.
 */
object CameraRotation {

    private fun displayDegrees(displayRotation: Int): Int = when (displayRotation) {
        Surface.ROTATION_90 -> 90
        Surface.ROTATION_180 -> 180
        Surface.ROTATION_270 -> 270
        else -> 0
    }

    /**
     * Rotation applied to a camera frame that is already upright in the device's natural
     * orientation, so the encoded frame is upright for the current display rotation. The display
     * draws rotated by its own degrees against the physical turn, so the frame turns back by them:
     * ROTATION_90 gives 270.
     */
    fun encodedDegrees(displayRotation: Int): Int = (360 - displayDegrees(displayRotation)) % 360

    /**
     * True when a frame rotated by [rotationDegrees] is taller than wide. The natural orientation is
     * portrait, so a frame turned by 0 or 180 stays portrait.
     */
    fun encodedFrameIsPortrait(rotationDegrees: Int): Boolean = rotationDegrees % 180 == 0

    /**
     * Rotation that shows raw sensor output upright on the display: the sensor orientation less the
     * display rotation for a back camera, and their sum turned back for a front camera, whose image
     * is mirrored.
     */
    fun rawDegrees(sensorOrientation: Int, displayRotation: Int, front: Boolean): Int {
        val display = displayDegrees(displayRotation)
        return if (front) {
            (360 - (sensorOrientation + display) % 360) % 360
        } else {
            (sensorOrientation - display + 360) % 360
        }
    }
}
