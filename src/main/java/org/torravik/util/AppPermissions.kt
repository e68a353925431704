package org.torravik.util

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build

/**
 * The runtime permissions the app asks for: microphone, camera, Bluetooth (headsets in calls) and
 * notifications.
 */
object AppPermissions {
    private val wanted: List<String> = buildList {
        add(Manifest.permission.RECORD_AUDIO)
        add(Manifest.permission.CAMERA)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) add(Manifest.permission.BLUETOOTH_CONNECT)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) add(Manifest.permission.POST_NOTIFICATIONS)
    }

    /** The wanted permissions not granted yet, in asking order; empty when all are granted. */
    fun missing(context: Context): List<String> = wanted.filterNot { granted(context, it) }

    /** Whether a call can be answered: the microphone, and for a video call the camera too. */
    fun callReady(context: Context, video: Boolean): Boolean =
        granted(context, Manifest.permission.RECORD_AUDIO) &&
            (!video || granted(context, Manifest.permission.CAMERA))

    private fun granted(context: Context, permission: String): Boolean =
        context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED
}
