package org.torravik.push

import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import org.torravik.util.IncomingCallNotifier
import org.torravik.util.NotificationSoundPlayer

/**
 * Foreground service that rings for a pushed call while the app has no live connection of its
 * own: it shows the full-screen call notification and rings until the call's ring time is up, the
 * app connects (and rings itself), or the user answers or declines.
 */
class IncomingCallWatchService : Service() {
    private val main = Handler(Looper.getMainLooper())
    private val timeUp = Runnable { stopSelf() }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val call = PendingPushCall.fromIntent(intent) ?: run { stopSelf(); return START_NOT_STICKY }
        val ringMs = IncomingCallNotifier.ringMillis(intent?.getLongExtra(EXTRA_RING_SECONDS, 0L) ?: 0L)
        // A started foreground service must reach startForeground even when it stops at once.
        ServiceCompat.startForeground(
            this, IncomingCallNotifier.NOTIFICATION_ID,
            IncomingCallNotifier.build(this, call, ringMs),
            ServiceInfo.FOREGROUND_SERVICE_TYPE_PHONE_CALL,
        )
        if (appConnected) { stopSelf(); return START_NOT_STICKY }
        NotificationSoundPlayer.startRinging(this)
        main.removeCallbacks(timeUp)
        main.postDelayed(timeUp, ringMs)
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        main.removeCallbacks(timeUp)
        watchedCallId = null
        NotificationSoundPlayer.stopRinging(this)
        ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE)
        super.onDestroy()
    }

    companion object {
        private const val EXTRA_RING_SECONDS = "org.torravik.extra.RING_SECONDS"

        @Volatile private var connected = false
        @Volatile private var watchedCallId: String? = null

        /** Whether the app holds a live server connection; while it does, the app rings itself. */
        val appConnected: Boolean get() = connected

        fun setAppConnected(value: Boolean) {
            connected = value
        }

        /**
         * Watches [call] for [ringSeconds] and stashes it in [PendingPushCall] for the app. A
         * redelivered push for the watched call changes nothing; another call replaces it. False
         * when the service may not start now, so the caller falls back to a notification.
         */
        fun start(context: Context, call: PendingPushCall.Call, ringSeconds: Long): Boolean {
            val how = when (watchedCallId) {
                null -> WatchStart.START
                call.callId -> WatchStart.IGNORE
                else -> WatchStart.REPLACE
            }
            when (how) {
                WatchStart.IGNORE -> return true
                WatchStart.START, WatchStart.REPLACE -> Unit
            }
            val intent = PendingPushCall.toIntent(Intent(context, IncomingCallWatchService::class.java), call)
                .putExtra(EXTRA_RING_SECONDS, ringSeconds)
            try {
                ContextCompat.startForegroundService(context, intent)
            } catch (e: IllegalStateException) {
                // Android 12+ refuses a background start once the push's start allowance is gone.
                return false
            }
            watchedCallId = call.callId
            if (PendingPushCall.peek()?.callId != call.callId) PendingPushCall.set(call)
            return true
        }

        fun stop(context: Context) {
            watchedCallId = null
            context.stopService(Intent(context, IncomingCallWatchService::class.java))
        }
    }
}
