/*
 * Records up to 30 seconds of mono 16-bit 48 kHz microphone audio on a background thread, can pass
 * it through an Opus encode and decode, and plays it from a static AudioTrack. Calls go start,
 * stop, then play; stop joins the capture thread, which publishes samples, and release stops
 * capture and frees any player. The atomic running flag is shared with the capture thread and
 * blocks a second start.
 */
package org.torravik.ui.screens

import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.AudioTrack
import android.media.MediaRecorder
import com.torravik.sdk.OpusDecoder
import com.torravik.sdk.OpusEncoder
import java.util.concurrent.atomic.AtomicBoolean

internal class DiagnosticAudioController {
  private val running = AtomicBoolean(false)
  private var recorder: AudioRecord? = null
  private var player: AudioTrack? = null
  private var captureThread: Thread? = null
  private var samples = ShortArray(0)

  fun start(onStarted: () -> Unit, onError: (String) -> Unit) {
    // A start while already running returns without calling either callback.
    if (!running.compareAndSet(false, true)) return
    // The buffer holds at least one 960-sample frame, which is 1,920 bytes.
    val bufferSize = maxOf(
      AudioRecord.getMinBufferSize(SAMPLE_RATE, CHANNEL_CONFIG, ENCODING),
      FRAME_SAMPLES * Short.SIZE_BYTES
    )
    val audioRecord = try {
      AudioRecord(
        MediaRecorder.AudioSource.MIC,
        SAMPLE_RATE,
        CHANNEL_CONFIG,
        ENCODING,
        bufferSize
      )
    } catch (_: Exception) {
      running.set(false)
      onError("Unable to initialize the microphone.")
      return
    }
    if (audioRecord.state != AudioRecord.STATE_INITIALIZED) {
      audioRecord.release()
      running.set(false)
      onError("The microphone is unavailable.")
      return
    }
    recorder = audioRecord
    samples = ShortArray(0)
    audioRecord.startRecording()
    onStarted()
    captureThread = Thread {
      val output = ArrayList<Short>()
      val frame = ShortArray(FRAME_SAMPLES)
      // Capture ends on stop or after 1,440,000 samples, which is 30 s at 48 kHz; after short
      // reads the last frame can overshoot by under one frame.
      while (running.get() && output.size < MAX_SAMPLES) {
        val read = audioRecord.read(frame, 0, frame.size, AudioRecord.READ_BLOCKING)
        if (read > 0) for (index in 0 until read) output.add(frame[index])
      }
      // samples changes only here, when the loop exits.
      samples = ShortArray(output.size) { output[it] }
    }.apply {
      name = "DiagnosticAudioCapture"
      start()
    }
  }

  fun stop(opusRoundTrip: Boolean): Boolean {
    running.set(false)
    try {
      recorder?.stop()
    } catch (_: Exception) {
    }
    try {
      recorder?.release()
    } catch (_: Exception) {
    }
    recorder = null
    // The join lets that final assignment land before samples is read, but it waits at most one
    // second.
    captureThread?.join(1_000)
    captureThread = null
    // Returns true only if audio was captured and, with the round trip, something was decoded.
    if (opusRoundTrip && samples.isNotEmpty()) samples = opusRoundTrip(samples)
    return samples.isNotEmpty()
  }

  fun play(onFinished: () -> Unit) {
    val playbackSamples = samples.copyOf()
    if (playbackSamples.isEmpty()) {
      onFinished()
      return
    }
    val track = AudioTrack.Builder()
      .setAudioAttributes(
        AudioAttributes.Builder()
          .setUsage(AudioAttributes.USAGE_MEDIA)
          .build()
      )
      .setAudioFormat(
        AudioFormat.Builder()
          .setSampleRate(SAMPLE_RATE)
          .setEncoding(ENCODING)
          .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
          .build()
      )
      .setBufferSizeInBytes(playbackSamples.size * Short.SIZE_BYTES)
      .setTransferMode(AudioTrack.MODE_STATIC)
      .build()
    player = track
    track.write(playbackSamples, 0, playbackSamples.size)
    track.play()
    Thread {
      // Wait for the static buffer to play out, plus a short margin.
      Thread.sleep((playbackSamples.size * 1_000L / SAMPLE_RATE) + 100L)
      try {
        track.stop()
        track.release()
      } catch (_: Exception) {
      }
      // Cleared only if no later play call has replaced player.
      if (player === track) player = null
      android.os.Handler(android.os.Looper.getMainLooper()).post(onFinished)
    }.start()
  }

  fun release() {
    stop(false)
    try {
      player?.release()
    } catch (_: Exception) {
    }
    player = null
  }

  private fun opusRoundTrip(input: ShortArray): ShortArray {
    OpusEncoder().use { encoder ->
      OpusDecoder().use { decoder ->
        if (!encoder.isEnabled || !decoder.isEnabled) return input
        val output = ArrayList<Short>()
        input.asList().chunked(FRAME_SAMPLES).forEach { chunk ->
          // The last chunk is zero-padded to a full frame.
          val frame = ShortArray(FRAME_SAMPLES) { index -> chunk.getOrElse(index) { 0 } }
          // A frame that fails to encode is skipped, so its 960 samples are lost.
          val encoded = encoder.encode(frame, FRAME_SAMPLES) ?: return@forEach
          decoder.decode(encoded)?.forEach { output.add(it) }
        }
        return ShortArray(output.size) { output[it] }
      }
    }
  }

  private companion object {
    const val SAMPLE_RATE = 48_000
    const val CHANNEL_CONFIG = AudioFormat.CHANNEL_IN_MONO
    const val ENCODING = AudioFormat.ENCODING_PCM_16BIT
    const val FRAME_SAMPLES = 960
    const val MAX_SAMPLES = SAMPLE_RATE * 30
  }
}
