package com.torravik.sdk

import android.media.MediaCodec
import android.media.MediaFormat
import android.util.Log
import android.view.Surface

/**
 * H.264 MediaCodec decoder that renders Annex-B access units onto [surface].
 *
 * Frames before the first keyframe are dropped, since they cannot be decoded on their own. The
 * codec starts at that keyframe, whose in-band SPS/PPS gives the real size; [onFormatChanged]
 * reports the displayed width and height whenever the output format changes.
 */
class H264Decoder(private val surface: Surface) {

    companion object {
        private const val TAG = "H264Decoder"
        private const val MIME = MediaFormat.MIMETYPE_VIDEO_AVC
        private const val INPUT_TIMEOUT_US = 10_000L
    }

    @Volatile var onFormatChanged: ((width: Int, height: Int) -> Unit)? = null

    private var codec: MediaCodec? = null
    private var released = false
    private val info = MediaCodec.BufferInfo()

    /** Queues one access unit; [pts] is in milliseconds. Decoded frames are rendered right away. */
    @Synchronized
    fun decode(data: ByteArray, keyframe: Boolean, pts: Long) {
        if (released) return
        val c = codec ?: (if (keyframe) start() else null) ?: return
        try {
            val index = c.dequeueInputBuffer(INPUT_TIMEOUT_US)
            if (index >= 0) {
                val buffer = c.getInputBuffer(index)
                if (buffer == null || buffer.capacity() < data.size) {
                    c.queueInputBuffer(index, 0, 0, pts * 1000L, 0)
                } else {
                    buffer.clear()
                    buffer.put(data)
                    c.queueInputBuffer(index, 0, data.size, pts * 1000L, 0)
                }
            } else {
                Log.w(TAG, "no input buffer, frame dropped")
            }
            renderAvailable(c)
        } catch (e: IllegalStateException) {
            // A failed codec (for example after its surface went away) waits for the next keyframe.
            Log.w(TAG, "decode failed: ${e.message}")
            releaseCodec()
        }
    }

    @Synchronized
    fun release() {
        released = true
        releaseCodec()
    }

    private fun start(): MediaCodec? {
        val c = try {
            MediaCodec.createDecoderByType(MIME)
        } catch (e: Exception) {
            Log.w(TAG, "no H.264 decoder: ${e.message}")
            return null
        }
        return try {
            // The size is a placeholder; the stream's own SPS sets the real one.
            c.configure(MediaFormat.createVideoFormat(MIME, 640, 480), surface, null, 0)
            c.start()
            codec = c
            c
        } catch (e: Exception) {
            Log.w(TAG, "decoder start failed: ${e.message}")
            c.release()
            null
        }
    }

    private fun renderAvailable(c: MediaCodec) {
        while (true) {
            val index = c.dequeueOutputBuffer(info, 0)
            when {
                index >= 0 -> c.releaseOutputBuffer(index, true)
                index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> reportFormat(c.outputFormat)
                index == MediaCodec.INFO_TRY_AGAIN_LATER -> return
            }
        }
    }

    private fun reportFormat(format: MediaFormat) {
        // The crop rectangle, when present, is the visible part of the decoded picture.
        val width = if (format.containsKey(MediaFormat.KEY_CROP_RIGHT) && format.containsKey(MediaFormat.KEY_CROP_LEFT))
            format.getInteger(MediaFormat.KEY_CROP_RIGHT) - format.getInteger(MediaFormat.KEY_CROP_LEFT) + 1
        else format.getInteger(MediaFormat.KEY_WIDTH)
        val height = if (format.containsKey(MediaFormat.KEY_CROP_BOTTOM) && format.containsKey(MediaFormat.KEY_CROP_TOP))
            format.getInteger(MediaFormat.KEY_CROP_BOTTOM) - format.getInteger(MediaFormat.KEY_CROP_TOP) + 1
        else format.getInteger(MediaFormat.KEY_HEIGHT)
        onFormatChanged?.invoke(width, height)
    }

    private fun releaseCodec() {
        val c = codec ?: return
        codec = null
        try { c.stop() } catch (_: Exception) {}
        try { c.release() } catch (_: Exception) {}
    }
}
