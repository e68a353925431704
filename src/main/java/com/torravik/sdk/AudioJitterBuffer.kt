package com.torravik.sdk

import android.os.Handler
import android.os.Looper
import android.util.Log

/**
 * Reorders Opus payloads by sequence number and decodes 960 samples per slot. Gaps are filled with
 * PLC (decode of null). onPCMCb runs while the lock is held.
 */
class AudioJitterBuffer(
    val decoder: OpusDecoder,
    private var onPCMCb: (ShortArray) -> Unit,
) {
    companion object {
        private const val TAG = "AudioJitBuf"
    }

    // --- GUARDED BY @Synchronized ---
    private val buffer = HashMap<Int, ByteArray>()
    /**
     * Null until the first push. Whatever seq arrives first becomes the starting point.
     */
    private var nextExpectedSeq: Int? = null
    @Volatile
    var currentStateDesc: String? = null
        set(state) {
            if (field != state) {
                Log.d(TAG, "jitterBuffer state: $field -> $state")
                field = state
            }
        }

    // --- Config ---
    // Minimum buffered frames to start draining (ensures 60ms+ head room).
    private val minTargetDepth = 3
    // Nominal maximum buffer depth (~300ms); not enforced.
    private val maxBufferDepth = 15
    // High latency: once >= 10 frames (200ms) are buffered across a gap,
    // report "high_latency" state and emit a PLC frame.
    private val highLatencyThreshold = 10

    private val bgHandler: Handler by lazy { Handler(Looper.getMainLooper()) }

    // ---- Private helpers ----

    /**
     *  Drains every contiguous run starting at nextExpectedSeq
     */
    private fun drain() {
        while (true) {
            val seq = nextExpectedSeq ?: return
            // Waits only when fewer than 3 frames are buffered and the next one is absent. A
            // present frame is always decoded, even when the buffer is shallow.
            if (buffer.size < minTargetDepth && !buffer.containsKey(seq)) {
                // Buffer shallow and next frame not here yet; wait.
                return
            }
            val frame = buffer.remove(seq)
            if (frame != null) {
                decoder.decode(frame, decoder.frameSize)?.let { onPCMCb(it) }
                currentStateDesc = "draining"
            } else {
                // Gap: missing seq. If buffer ran deep, emit a PLC frame to
                // fill the gap (keeps latency bounded). Otherwise wait.
                if (buffer.size >= highLatencyThreshold) {
                    currentStateDesc = "high_latency"
                    decoder.decode(null, decoder.frameSize)?.let { onPCMCb(it) }
                    // Advance
                    nextExpectedSeq = seq + 1
                } else {
                    // Not deep enough yet; stop here and wait for the gap fill.
                    return
                }
                continue
            }
            nextExpectedSeq = seq + 1
        }
    }

    // ---- Public API ----

    @Synchronized
    fun reset() {
        Log.d(TAG, "reset")
        buffer.clear()
        nextExpectedSeq = null
        currentStateDesc = null
    }

    @Synchronized
    fun push(seq: Int, payload: ByteArray) {
        // Copied so the caller may reuse its array after push returns.
        buffer[seq] = payload.copyOf()
        if (nextExpectedSeq == null) {
            nextExpectedSeq = seq
            currentStateDesc = "draining"
        }
        drain()
        cleanupOldFrames()
    }

    /**
     * Report consecutive lost frames starting at `from`. A slot that is the
     * next expected frame gets a PLC frame decode; others are dropped from
     * the buffer.
     */
    @Synchronized
    fun reportLoss(from: Int, count: Int) {
        Log.d(TAG, "reportLoss(`from`, $count)")
        for (i in 0 until count) {
            val seq = from + i
            // Only inject PLC if we're still waiting for this gap.
            if (nextExpectedSeq != null && nextExpectedSeq == seq) {
                decoder.decode(null, decoder.frameSize)?.let { onPCMCb(it) }
                nextExpectedSeq = seq + 1
            } else {
                // Not the expected slot; remove the stale entry if present.
                buffer.remove(seq)
            }
        }
        drain()
    }

    @Synchronized
    fun forcePLC(frames: Int) {
        Log.d(TAG, "forcePLC($frames)")
        for (i in 0 until frames) {
            decoder.decode(null, decoder.frameSize)?.let { onPCMCb(it) }
            // With no start seq yet, PLC frames are still emitted but the cursor stays null.
            nextExpectedSeq = nextExpectedSeq?.let { it + 1 }
        }
        drain()
    }

    val bufferedFrameCount: Int get() = buffer.size

    val expectedSeq: Int? get() = nextExpectedSeq

    // ---- Cleanup helper ----

    private fun cleanupOldFrames() {
        // Drops keys more than 3 below the cursor. With the cursor at 100, keys below 97 are
        // removed and 97 to 99 stay.
        val seq = nextExpectedSeq ?: return
        val maxOldSeq = maxOf(1, minTargetDepth)
        val toRemove = buffer.keys.filter { it < seq - maxOldSeq }
        toRemove.forEach { buffer.remove(it) }
    }
}
