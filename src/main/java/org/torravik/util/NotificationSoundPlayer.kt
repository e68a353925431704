package org.torravik.util

import android.content.Context
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.net.Uri
import android.os.VibrationEffect
import android.os.Vibrator
import org.torravik.R
import org.torravik.data.SettingsRepository

/**
 * Plays the app's sounds: one-shot event sounds ([play], [preview]), the incoming-call ring and the
 * outgoing-call ringback. Event sounds and the ring follow the settings (sound switch, volume, each
 * event's sound and vibration) and play as notifications, so through the main speaker.
 */
object NotificationSoundPlayer {
    private val RING_VIBRATION = longArrayOf(0, 800, 1200)
    private val EVENT_VIBRATION = longArrayOf(0, 120)

    private var oneShot: MediaPlayer? = null
    private var ringer: MediaPlayer? = null
    private var ringback: MediaPlayer? = null
    private var ringing = false

    @Synchronized
    fun play(context: Context, event: NotificationSoundEvent) {
        val settings = SettingsRepository(context)
        if (settings.isVibrationEnabled(event)) vibrate(context, EVENT_VIBRATION, -1)
        if (!settings.isSoundEnabled()) return
        oneShot?.release()
        oneShot = start(context, source(context, settings.soundChoice(event)),
            AudioAttributes.USAGE_NOTIFICATION, settings.notificationVolume(), looping = false)
    }

    /** Plays [choice] (a preset id or a sound uri) once, even with sounds switched off. */
    @Synchronized
    fun preview(context: Context, choice: String) {
        oneShot?.release()
        oneShot = start(context, source(context, choice),
            AudioAttributes.USAGE_NOTIFICATION, SettingsRepository(context).notificationVolume(), looping = false)
    }

    /** Rings for an incoming call until [stopRinging]; a second call while ringing is a no-op. */
    @Synchronized
    fun startRinging(context: Context) {
        if (ringing) return
        ringing = true
        val settings = SettingsRepository(context)
        val event = NotificationSoundEvent.INCOMING_CALL
        if (settings.isVibrationEnabled(event)) vibrate(context, RING_VIBRATION, 0)
        if (!settings.isSoundEnabled()) return
        ringer = start(context, source(context, settings.soundChoice(event)),
            AudioAttributes.USAGE_NOTIFICATION_RINGTONE, settings.notificationVolume(), looping = true)
    }

    @Synchronized
    fun stopRinging(context: Context) {
        if (!ringing) return
        ringing = false
        ringer?.release(); ringer = null
        context.getSystemService(Vibrator::class.java)?.cancel()
    }

    /** The tone a caller hears while the callee's phone rings, on the call's audio route. */
    @Synchronized
    fun startRingback(context: Context) {
        if (ringback != null) return
        ringback = start(context, rawUri(context, R.raw.call_ringback),
            AudioAttributes.USAGE_VOICE_COMMUNICATION_SIGNALLING, 1f, looping = true)
    }

    @Synchronized
    fun stopRingback() {
        ringback?.release(); ringback = null
    }

    // A preset id names a raw resource; anything else is a sound uri picked on the device.
    private fun source(context: Context, choice: String): Uri =
        SoundPresets.byId(choice)?.let { rawUri(context, it.rawRes) } ?: Uri.parse(choice)

    private fun rawUri(context: Context, rawRes: Int): Uri =
        Uri.parse("android.resource://${context.packageName}/$rawRes")

    // A sound that cannot be played (a deleted device sound, no audio output) is skipped.
    private fun start(context: Context, uri: Uri, usage: Int, volume: Float, looping: Boolean): MediaPlayer? {
        val player = MediaPlayer()
        return try {
            player.setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(usage)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build()
            )
            player.setDataSource(context, uri)
            player.isLooping = looping
            player.setVolume(volume, volume)
            player.prepare()
            player.start()
            player
        } catch (e: Exception) {
            player.release()
            null
        }
    }

    private fun vibrate(context: Context, pattern: LongArray, repeat: Int) {
        val vibrator = context.getSystemService(Vibrator::class.java) ?: return
        if (vibrator.hasVibrator()) vibrator.vibrate(VibrationEffect.createWaveform(pattern, repeat))
    }
}
