package com.torravik.sdk

import android.annotation.SuppressLint
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.media.audiofx.AcousticEchoCanceler
import android.media.audiofx.NoiseSuppressor
import android.os.SystemClock
import android.util.Log
import java.nio.ByteBuffer

class AudioCaptureEngine {
    companion object {
        private const val TAG = "AudioCapEng"
        const val SAMPLE_RATE = 48000
        const val CHANNEL_CONFIG = AudioFormat.CHANNEL_IN_MONO
        const val ENCODING = AudioFormat.ENCODING_PCM_16BIT
        /**
         * 960 samples at 48 kHz is one 20 ms frame, so 50 frames make about one second of audio.
         */
        const val FRAME_SIZE_SAMPLES = 960

        /**
         * Probes the device's audio HAL to see whether 48 kHz mono 16-bit
         * capture is supported, by checking that `AudioRecord.getMinBufferSize`
         * returns a positive size rather than an error code.
         */
        fun isSupported(): Boolean {
            val minBufferBytes = AudioRecord.getMinBufferSize(SAMPLE_RATE, CHANNEL_CONFIG, ENCODING)
            return minBufferBytes > 0 && minBufferBytes != AudioRecord.ERROR_BAD_VALUE && minBufferBytes != AudioRecord.ERROR
        }
    }

    var client: TorravikClient? = null
    var isCapturing: Boolean = false

    /**
     * `true` while the microphone is muted. When set, the capture thread keeps
     * running (so `AudioRecord` doesn't have to be torn down and re-armed) but
     * discards every captured frame instead of encoding/sending it.
     */
    @Volatile private var isMuted: Boolean = false

    /**
     * Called from the capture thread once the mic has produced a streak of
     * near-empty Opus frames long enough that mic capture is almost certainly
     * producing silence, and again once it *recovers* after having previously
     * tripped. Emits only on a transition into/out of silence, not repeatedly.
     */
    var onSustainedSilenceStateChanged: ((isSilent: Boolean) -> Unit)? = null
    /**
     * Set once a silent streak reaches 50 frames. It makes the callback fire once per transition
     * rather than on every frame.
     */
    private var didWarnAboutSustainedSilence: Boolean = false

    /** Consecutive near-empty (<= 2 byte) Opus frames since the last normal one. */
    private var consecutiveSilentFrames: Int = 0

    /**
     * Assigned only in startCapture. stopCapture touches it only when isCapturing is true, which
     * is set after the recorder was created and started.
     */
    private lateinit var audioRecord: AudioRecord
    private var opusEncoder: OpusEncoder? = null
    private var captureThread: Thread? = null

    /**
     * Written by the caller's thread and read by the capture thread, which checks it after every
     * blocking read.
     */
    @Volatile private var running: Boolean = false

    /**
     * Presentation timestamp in milliseconds, built up from clamped wall-clock gaps between
     * frames.
     */
    private var lastFramePTS: Long = 0
    private var lastCaptureTimeMs: Long = 0

    // Hardware echo cancellation / noise suppression attached to the recorder's session.
    private var echoCanceler: AcousticEchoCanceler? = null
    private var noiseSuppressor: NoiseSuppressor? = null

    /**
     * Reused on every read and touched only by the capture thread.
     */
    private val readBuffer = ShortArray(FRAME_SIZE_SAMPLES)

    /** Target encoder bitrate (bit/s). */
    var targetBitrateBitsPerSecond: Int = 24_000
        set(value) {
            field = value
            // Applies to a live encoder at once. With no encoder running, only the field changes.
            opusEncoder?.setBitRate(value)
        }

    // Histogram of encoded Opus frame byte sizes since the last report.
    private var opusSizeHistogramCount = 0
    private var opusSizeHistogramMin = Int.MAX_VALUE
    private var opusSizeHistogramMax = 0
    private var opusSizeHistogramSum = 0
    private var lastMicDiagnosticLogAtMs: Long = 0

    @SuppressLint("MissingPermission")
    fun startCapture(streamID: Int, client: TorravikClient) {
        // A second start while capturing is ignored and keeps the existing recorder and thread.
        if (isCapturing) return
        this.client = client
        lastFramePTS = 0L
        // Baseline for the first frame's elapsed time, so the first PTS is measured from this
        // start.
        lastCaptureTimeMs = SystemClock.elapsedRealtime()

        opusEncoder = OpusEncoder(SAMPLE_RATE, 1, OpusEncoder.APPLICATION_VOIP)
        // Nothing else is allocated yet, so dropping the encoder reference is the only cleanup
        // needed.
        if (opusEncoder?.isEnabled != true) {
            Log.e(TAG, "startCapture: Opus encoder not available")
            opusEncoder = null
            return
        }

        val minBufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, CHANNEL_CONFIG, ENCODING)
        // 960 16-bit mono samples are 1920 bytes, so the buffer holds at least one frame. A
        // negative error code from getMinBufferSize also ends up as 1920.
        val bufferSize = maxOf(minBufferSize, FRAME_SIZE_SAMPLES * 2)
        try {
            audioRecord = AudioRecord(
                MediaRecorder.AudioSource.VOICE_COMMUNICATION,
                SAMPLE_RATE,
                CHANNEL_CONFIG,
                ENCODING,
                bufferSize,
            )
        } catch (e: Exception) {
            Log.e(TAG, "startCapture: failed to create AudioRecord", e)
            opusEncoder?.close()
            opusEncoder = null
            return
        }

        // Bail cleanly if the recorder didn't come up.
        if (audioRecord.state != AudioRecord.STATE_INITIALIZED) {
            Log.e(TAG, "startCapture: AudioRecord failed to initialize (state=${audioRecord.state}) at ${SAMPLE_RATE}Hz — device audio HAL rejected this configuration")
            try { audioRecord.release() } catch (e: Exception) {}
            opusEncoder?.close()
            opusEncoder = null
            return
        }

        // Effects are attached right before recording starts.
        attachVoiceProcessingEffects()

        audioRecord.startRecording()
        // startRecording can return without the recorder actually recording, so the state is
        // checked before the thread starts.
        if (audioRecord.recordingState != AudioRecord.RECORDSTATE_RECORDING) {
            Log.e(TAG, "startCapture: AudioRecord.startRecording() did not actually start recording (recordingState=${audioRecord.recordingState})")
            releaseVoiceProcessingEffects()
            try {
                audioRecord.release()
            } catch (e: Exception) {}
            opusEncoder?.close()
            opusEncoder = null
            return
        }
        // Set only after recording is confirmed. stopCapture relies on this before touching
        // audioRecord.
        isCapturing = true

        // Must be set before the thread starts, or the loop would exit on its first check.
        running = true
        captureThread = Thread { runCaptureLoop(streamID) }.apply {
            name = "AudioCaptureLoop"
            start()
        }
    }

    /**
     * Attaches optional mic effects (AEC/NS) after `AudioRecord` has been fully
     * set up, immediately before capture actually starts.
     */
    private fun attachVoiceProcessingEffects() {
        // The effects bind to the recorder's session id, so they can only be created after the
        // AudioRecord exists.
        val sessionId = audioRecord.audioSessionId

        if (AcousticEchoCanceler.isAvailable()) {
            try {
                echoCanceler = AcousticEchoCanceler.create(sessionId)?.also { it.setEnabled(true) }
                Log.d(TAG, "attachVoiceProcessingEffects: AcousticEchoCanceler enabled=${echoCanceler?.enabled}")
            } catch (e: Exception) {
                Log.w(TAG, "attachVoiceProcessingEffects: AcousticEchoCanceler.create failed", e)
            }
        } else {
            Log.w(TAG, "attachVoiceProcessingEffects: AcousticEchoCanceler not available on this device")
        }

        if (NoiseSuppressor.isAvailable()) {
            try {
                noiseSuppressor = NoiseSuppressor.create(sessionId)?.also { it.setEnabled(true) }
                Log.d(TAG, "attachVoiceProcessingEffects: NoiseSuppressor enabled=${noiseSuppressor?.enabled}")
            } catch (e: Exception) {
                Log.w(TAG, "attachVoiceProcessingEffects: NoiseSuppressor.create failed", e)
            }
        } else {
            Log.w(TAG, "attachVoiceProcessingEffects: NoiseSuppressor not available on this device")
        }
    }

    /**
     * Each release has its own try, so one failure doesn't skip the other. Nulling the fields
     * makes a repeated call a no-op.
     */
    private fun releaseVoiceProcessingEffects() {
        try { echoCanceler?.release() } catch (e: Exception) {}
        try { noiseSuppressor?.release() } catch (e: Exception) {}
        echoCanceler = null
        noiseSuppressor = null
    }

    fun stopCapture() {
        if (!isCapturing) return
        Log.d(TAG, "stopCapture: stopping")
        // Cleared first so the loop breaks at its next running check instead of continuing to
        // encode and send.
        running = false
        releaseVoiceProcessingEffects()
        try {
            audioRecord.stop()
            audioRecord.release()
        } catch (e: Exception) {}
        // The loop is joined before the encoder is closed, so no encode runs on a closed encoder.
        // It waits at most one second.
        captureThread?.join(1000)
        captureThread = null
        opusEncoder?.close()
        opusEncoder = null
        client = null
        isCapturing = false
        // A listener told "silent" gets a closing false, so it doesn't stay in the silent state
        // after capture ends.
        if (didWarnAboutSustainedSilence) {
            onSustainedSilenceStateChanged?.invoke(false)
        }
        consecutiveSilentFrames = 0
        didWarnAboutSustainedSilence = false
        lastMicDiagnosticLogAtMs = 0L

        opusSizeHistogramCount = 0
        opusSizeHistogramMin = Int.MAX_VALUE
        opusSizeHistogramMax = 0
        opusSizeHistogramSum = 0
    }

    fun pauseCapture() {
        if (isMuted) return
        Log.d(TAG, "pauseCapture: muting audio")
        isMuted = true
    }

    fun resumeCapture() {
        if (!isMuted) return
        Log.d(TAG, "resumeCapture: unmuting audio")
        isMuted = false
    }

    private fun runCaptureLoop(streamID: Int) {
        Log.d(TAG, "runCaptureLoop: started")
        while (running) {
            // A read exception is mapped to -1 so it ends the loop like any negative error code.
            val readCount = try { audioRecord.read(readBuffer, 0, readBuffer.size, AudioRecord.READ_BLOCKING) } catch (e: Exception) { -1 }
            if (readCount < 0) break
            if (!running) break
            // Short reads are zero-padded so the encoder always gets 960 samples. For example,
            // reading 480 leaves the last 10 ms as silence.
            if (readCount != FRAME_SIZE_SAMPLES) {
                Log.w(TAG, "runCaptureLoop: expected ${FRAME_SIZE_SAMPLES} samples, got $readCount — padding")
                for (i in readCount until FRAME_SIZE_SAMPLES) {
                    readBuffer[i] = 0
                }
            }

            val nowMs = SystemClock.elapsedRealtime()
            val elapsedMs = (nowMs - lastCaptureTimeMs).toInt()
            // The first frame takes the time since start, floored at 0. A non-positive gap becomes
            // 1 ms so PTS keeps rising. A gap over 500 ms advances PTS by only 200, so a 2 s stall
            // adds 200.
            val framePTS = if (lastFramePTS == 0L) {
                maxOf(0, elapsedMs).toLong()
            } else if (elapsedMs <= 0) {
                1L
            } else if (elapsedMs > 500) {
                200L
            } else {
                elapsedMs.toLong()
            }
            val newPTS = lastFramePTS + framePTS

            if (!running) break

            // Mic muted: skip encode/send but keep PTS bookkeeping
            // current so un-muting doesn't emit one giant compensating frame
            // (see the elapsedMs > 500 -> 200ms clamp above).
            if (isMuted) {
                lastFramePTS = newPTS
                lastCaptureTimeMs = nowMs
                continue
            }

            logMicHealthDiagnosticIfDue(nowMs)

            // stopCapture nulls the encoder and the client, so either one missing ends the loop.
            val encoder = opusEncoder ?: break
            // A skipped frame leaves lastCaptureTimeMs unchanged, so the next frame's elapsed time
            // covers both.
            val encoded = encoder.encode(readBuffer, FRAME_SIZE_SAMPLES) ?: run {
                Log.w(TAG, "runCaptureLoop: encode returned null/empty — skipping")
                continue
            }
            if (encoded.isEmpty()) {
                Log.w(TAG, "runCaptureLoop: encode returned null/empty — skipping")
                continue
            }

            val c = client ?: break
            val buffer = ByteBuffer.wrap(encoded)
            val sent = c.sendAudioFrame(streamID, newPTS, buffer)
            // A failed send does not stop the loop, and PTS still advances as if the frame had
            // been delivered.
            if (!sent) {
                Log.w(TAG, "runCaptureLoop: sendAudioFrame failed")
            }

            // Track the encoded Opus frame byte size distribution. Reported and
            // reset every 50 frames (~1s at 20ms/frame).
            opusSizeHistogramCount += 1
            opusSizeHistogramMin = minOf(opusSizeHistogramMin, encoded.size)
            opusSizeHistogramMax = maxOf(opusSizeHistogramMax, encoded.size)
            opusSizeHistogramSum += encoded.size
            if (opusSizeHistogramCount >= 50) {
                val mean = String.format("%.1f", opusSizeHistogramSum.toDouble() / opusSizeHistogramCount)
                Log.d(TAG, "opus size histogram (last $opusSizeHistogramCount frames): min=$opusSizeHistogramMin max=$opusSizeHistogramMax mean=$mean")
                opusSizeHistogramCount = 0
                opusSizeHistogramMin = Int.MAX_VALUE
                opusSizeHistogramMax = 0
                opusSizeHistogramSum = 0
            }

            // 50 consecutive near-empty frames are taken as sustained silence.
            if (encoded.size <= 2) {
                consecutiveSilentFrames += 1
                if (consecutiveSilentFrames == 50 && !didWarnAboutSustainedSilence) {
                    didWarnAboutSustainedSilence = true
                    Log.w(TAG, "WARNING: $consecutiveSilentFrames consecutive near-empty Opus frames (streamID=$streamID) — mic capture path is very likely producing silence despite live input")
                    onSustainedSilenceStateChanged?.invoke(true)
                }
            } else {
                // Recovery is reported only if the silence warning fired earlier in this streak.
                if (didWarnAboutSustainedSilence) {
                    Log.d(TAG, "mic capture recovered after $consecutiveSilentFrames consecutive near-empty Opus frames (streamID=$streamID)")
                    onSustainedSilenceStateChanged?.invoke(false)
                }
                consecutiveSilentFrames = 0
                didWarnAboutSustainedSilence = false
            }

            lastFramePTS = newPTS
            lastCaptureTimeMs = nowMs
        }
        Log.d(TAG, "runCaptureLoop: stopped")
    }

    fun cleanup() = stopCapture()

    /**
     * Logs the peak amplitude of the raw PCM this loop just read, together with
     * the recorder's state, at most once every 5 seconds.
     */
    private fun logMicHealthDiagnosticIfDue(nowMs: Long) {
        val intervalMs = 5_000L
        // stopCapture resets the timestamp to 0, so the first eligible frame of a new session is
        // logged right away.
        if (nowMs - lastMicDiagnosticLogAtMs < intervalMs) return
        lastMicDiagnosticLogAtMs = nowMs

        var peak = 0
        for (sample in readBuffer) {
            // Works in Int, so -32768 becomes 32768 without Short overflow.
            val abs = sample.toInt().let { if (it < 0) -it else it }
            if (abs > peak) peak = abs
        }
        val sampleRate = audioRecord.sampleRate
        val recordingState = audioRecord.recordingState
        Log.d(TAG, "mic health: rawPcmPeak=$peak (of 32767) sampleRate=$sampleRate isMuted=$isMuted recordingState=$recordingState audioRecordState=${audioRecord.state}")
    }
}
