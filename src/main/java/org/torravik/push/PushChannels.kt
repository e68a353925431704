/*
 * Creates the app's single high-importance messages notification channel when the system does not
 * have it yet, with badges enabled.
 */
package org.torravik.push

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context

/**
 * The single, message-oriented notification channel.
 */
object PushChannels {
    /**
     * Changing this ID makes the system treat it as a new channel and leaves the old one
     * registered.
     */
    const val MESSAGES_CHANNEL_ID = "torravik_messages_channel"

    fun ensureCreated(context: Context) {
        // Without a NotificationManager, the method returns quietly and no channel is created.
        val nm = context.getSystemService(NotificationManager::class.java) ?: return

        // High importance, with a notification dot; created only once.
        if (nm.getNotificationChannel(MESSAGES_CHANNEL_ID) == null) {
            val ch = NotificationChannel(
                MESSAGES_CHANNEL_ID,
                "Messages",
                NotificationManager.IMPORTANCE_HIGH,
            ).apply {
                description = "New messages, files, and calls"
                setShowBadge(true)
            }
            nm.createNotificationChannel(ch)
        }
    }
}
