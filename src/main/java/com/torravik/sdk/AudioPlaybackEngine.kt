package com.torravik.sdk

import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioTrack
import android.util.Log

/**
 * Local audio output. Wraps an [AudioTrack] in [AudioTrack.MODE_STREAM]
 * mode so callers can feed PCM samples as they arrive without closing and
 * reopening the track between frames.
 *
 * The engine keeps a **single [AudioTrack]**; every written frame goes
 * straight into that stream.
 */
class AudioPlaybackEngine(
    private val audioManager: AudioManager? = null,
    private val streamType: Int = AudioManager.STREAM_VOICE_CALL
) : AutoCloseable {

    companion object {
        private const val TAG = "AudioPlatEng"
        /**
         * At 48 kHz mono 16-bit, each sample is 2 bytes, so one second is 96,000 bytes and 10 ms
         * is 480 samples.
         */
        const val SAMPLE_RATE     = 48_000
        const val CHANNEL_CONFIG  = AudioFormat.CHANNEL_OUT_MONO
        const val ENCODING        = AudioFormat.ENCODING_PCM_16BIT
        /**
         * This is recomputed on every read. getMinBufferSize returns a negative error code when
         * the format is unsupported.
         */
        val minBufferSize: Int
            get() = AudioTrack.getMinBufferSize(SAMPLE_RATE, CHANNEL_CONFIG, ENCODING)
    }

    var volume: Float = 1.0f
        set(v) {
            // For example, 1.5 becomes 1.0 and -0.2 becomes 0. With no track yet, the value is
            // only stored.
            field = v.coerceIn(0f, 1f)
            audioTrack?.setVolume(field)
        }

    /** Single output AudioTrack. Null until the first [start] call. */
    private var audioTrack: AudioTrack? = null

    /** True when the AudioTrack is in PLAYING state. */
    val isActive: Boolean
        get() = audioTrack?.playState == AudioTrack.PLAYSTATE_PLAYING

    /**
     * Open the output stream and start playback. Idempotent — calling again
     * when already playing is a no-op.
     */
    fun start() {
        // Only PLAYING counts as active, so a paused or stopped track falls through, is released
        // and a new AudioTrack is built.
        if (isActive) return
        audioTrack?.release()
        val bufSize = minBufferSize
        Log.d(TAG, "start: minBufferSize=$bufSize")
        // Single STREAM-mode AudioTrack: all audio output goes through here.
        audioTrack = AudioTrack.Builder()
            .setAudioFormat(
                AudioFormat.Builder()
                    .setSampleRate(SAMPLE_RATE)
                    .setChannelMask(CHANNEL_CONFIG)
                    .setEncoding(ENCODING)
                    .build()
            )
            .setBufferSizeInBytes(bufSize)
            .setTransferMode(AudioTrack.MODE_STREAM)
            // USAGE_VOICE_COMMUNICATION maps to STREAM_VOICE_CALL.
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                    .build()
            )
            .build()
        // The new track takes the volume already set.
        audioTrack?.setVolume(volume)
        audioTrack?.play()
    }

    /**
     * Release the underlying [AudioTrack]. Safe to call multiple times.
     */
    override fun close() {
        // Pause before release. Nulling the field afterwards makes a repeated close a no-op.
        stop()
        audioTrack?.release()
        audioTrack = null
    }

    /** Pause the playback stream. Playback is left paused until [resume] or [start]. */
    fun stop() {
        // Errors from pause are swallowed, so stop never throws.
        try { audioTrack?.pause() } catch (_: Exception) {}
    }

    /** Resume the playback stream after [stop]. Does not restart the AudioTrack. */
    fun resume() {
        if (!isActive) {
            try {
                audioTrack?.play()
            } catch (_: Exception) {}
        }
    }

    /**
     * Write PCM samples into the engine's single STREAM-mode AudioTrack,
     * calling [start] first when the track is not playing. Does nothing
     * until [start] has created the track.
     *
     * @param pcm    16-bit PCM samples at [SAMPLE_RATE] Hz, mono.
     * @param offset Index of the first sample in [pcm] to write.
     * @param length Number of samples to write.
     */
    fun playPCM(pcm: ShortArray, offset: Int = 0, length: Int = pcm.size) {
        // Without a track, the samples are dropped. playPCM never creates the first track.
        audioTrack ?: return
        if (!isActive) {
            start()
        }
        // Read after start, which may have replaced the track.
        val track = audioTrack ?: return
        try {
            // length and the return value count shorts (samples), not bytes. WRITE_BLOCKING waits
            // until all samples are queued or an error occurs.
            val written = track.write(pcm, offset, length, AudioTrack.WRITE_BLOCKING)
            // A negative value is an error code. A smaller count means a partial write.
            if (written < 0 || written != length) {
                Log.w(TAG, "playPCM: wrote $written bytes of expected $length")
            }
        } catch (e: Exception) {
            // Failures are only logged, and the caller gets no signal.
            Log.e(TAG, "playPCM failed", e)
        }
    }

    /**
     * Write all of [pcm] into the engine's AudioTrack.
     *
     * @param pcm 16-bit PCM samples at [SAMPLE_RATE] Hz, mono.
     */
    fun playPCM(pcm: ShortArray) = playPCM(pcm, 0, pcm.size)

    /** The AudioTrack play state, or PLAYSTATE_STOPPED when there is no track. */
    val playState: Int
        get() = audioTrack?.playState ?: AudioTrack.PLAYSTATE_STOPPED
}
