package com.torravik.sdk

import android.content.Context

/**
 * A per-lens rotation the user adds to the computed preview rotation, kept in SharedPreferences.
 * Values are clockwise degrees in 0 until 360.
 */
object CameraOrientationCalibration {

    private const val PREFS_NAME = "torravik_camera_calibration"
    private const val KEY_FRONT = "front_degrees"
    private const val KEY_BACK = "back_degrees"

    private fun key(front: Boolean) = if (front) KEY_FRONT else KEY_BACK

    fun get(context: Context, front: Boolean): Int =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getInt(key(front), 0)

    /** Adds [deltaDegrees] and wraps into one turn, e.g. 0 adjusted by -90 gives 270. */
    fun adjust(context: Context, front: Boolean, deltaDegrees: Int) {
        val next = Math.floorMod(get(context, front) + deltaDegrees, 360)
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
            .putInt(key(front), next)
            .apply()
    }

    fun reset(context: Context, front: Boolean) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
            .remove(key(front))
            .apply()
    }
}
