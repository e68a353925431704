package org.torravik.util

import androidx.annotation.RawRes
import org.torravik.R

/** A built-in sound: the raw resource [rawRes], stored in settings under [id]. */
data class SoundPreset(val id: String, val displayName: String, @RawRes val rawRes: Int)

/**
 * The built-in sounds offered for every event. Each id is its raw resource's name, which is also
 * what [NotificationSoundEvent.defaultPresetId] names.
 */
object SoundPresets {
    val TORRAVIK_NOTIFICATION = SoundPreset("message_received", "Torravik", R.raw.message_received)

    val all: List<SoundPreset> = listOf(
        TORRAVIK_NOTIFICATION,
        SoundPreset("message_sent", "Sent", R.raw.message_sent),
        SoundPreset("chime", "Chime", R.raw.chime),
        SoundPreset("pop", "Pop", R.raw.pop),
        SoundPreset("call_ring", "Ring", R.raw.call_ring),
        SoundPreset("call_end", "Call End", R.raw.call_end),
    )

    fun byId(id: String): SoundPreset? = all.firstOrNull { it.id == id }
}
