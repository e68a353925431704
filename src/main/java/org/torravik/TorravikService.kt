package org.torravik

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat

/**
 * Foreground service that keeps the app process alive in the background.
 *
 * Foreground service types used:
 *   START          → dataSync only (background connection)
 *   CALL_ACTIVE    → dataSync + microphone (+ camera for video)
 *   CALL_ENDED     → back to dataSync only
 *   STOP           → stopForeground + stopSelf
 */
class TorravikService : Service() {

    companion object {
        const val ACTION_START = "org.torravik.ACTION_START"
        const val ACTION_STOP  = "org.torravik.ACTION_STOP"
        /** Sent when call is established/awaiting. Add microphone (+ camera for video). */
        const val ACTION_CALL_ACTIVE = "org.torravik.ACTION_CALL_ACTIVE"
        /** Sent when call ends. Drop microphone/camera types. */
        const val ACTION_CALL_ENDED = "org.torravik.ACTION_CALL_ENDED"
        /**
         * Read only with ACTION_CALL_ACTIVE. When absent, the call is treated as audio-only.
         */
        const val EXTRA_VIDEO = "video"
        const val CHANNEL_ID      = "torravik_service_channel"
        /**
         * Every startForeground call uses this ID, so type changes update one notification instead
         * of adding more.
         */
        const val NOTIFICATION_ID = 1001
    }

    override fun onCreate() {
        super.onCreate()
        // Create the notification channel before any startForeground call.
        createNotificationChannel()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A sticky restart delivers a null intent, which falls to the no-op branch.
        when (intent?.action) {
            ACTION_START -> startForegroundTyped(baseType())
            ACTION_CALL_ACTIVE -> {
                val isVideo = intent.getBooleanExtra(EXTRA_VIDEO, false)
                // Example: a video call gives dataSync | microphone | camera. Calling
                // startForeground again replaces the type mask in place.
                var mask = baseType() or ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
                mask = mask or if (isVideo) ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA
                         else 0
                startForegroundTyped(mask)
            }
            ACTION_CALL_ENDED -> startForegroundTyped(baseType())
            // REMOVE also takes the notification down. Without stopSelf, the service would keep
            // running.
            ACTION_STOP -> { stopForeground(STOP_FOREGROUND_REMOVE); stopSelf() }
            else -> { /* no-op */ }
        }
        return START_STICKY
    }

    /** dataSync is always on (background connection). */
    private fun baseType(): Int = ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC

    /** Start/update the foreground notification with the given type mask. */
    private fun startForegroundTyped(type: Int) {
        val notification = buildNotification()
        ServiceCompat.startForeground(this, NOTIFICATION_ID, notification, type)
    }

    /**
     * The service is only started, never bound.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    // ── Notification ────────────────────────────────────────────────────────
    private fun createNotificationChannel() {
        val channel = NotificationChannel(
            CHANNEL_ID,
            "Torravik Background Service",
            NotificationManager.IMPORTANCE_LOW,
        ).apply {
            description = "Keeps Torravik connection alive in background"
        }
        val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        nm.createNotificationChannel(channel)
    }

    private fun buildNotification(): Notification {
        val intent = Intent(this, MainActivity::class.java).apply {
            // CLEAR_TASK together with NEW_TASK makes a tap open MainActivity in a fresh task.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        }
        val pi = PendingIntent.getActivity(
            this, 0, intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_dialog_info)
            .setContentTitle("Torravik RTC")
            .setContentText("Connected")
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setContentIntent(pi)
            .setOngoing(true)
            .setShowWhen(false)
            .build()
    }
}
