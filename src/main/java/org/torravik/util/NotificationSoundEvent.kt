package org.torravik.util

/**
 * The events that can play a notification sound and vibrate. Each one's sound choice and
 * vibration flag are stored under its [name]; [defaultPresetId] names the built-in sound (a raw
 * resource) used until the user picks another.
 */
enum class NotificationSoundEvent(val displayName: String, val defaultPresetId: String) {
    MESSAGE("Message received", "message_received"),
    MESSAGE_SENT("Message sent", "message_sent"),
    INCOMING_CALL("Incoming call", "call_ring"),
    CALL_ENDED("Call ended", "call_end"),
}
