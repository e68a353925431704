package com.torravik.sdk

/**
 * Minimal handle-based wrapper around libopus decode (PLC + in-band-FEC capable).
 * Mirrors [OpusEncoder]; the underlying opus_int16 maps to Kotlin's [Short] at the
 * JNI boundary.
 */
class OpusDecoder(sampleRate: Int = 48000, channels: Int = 1) : AutoCloseable {
    /**
     * A zero handle means the decoder is unavailable, and decode then returns null.
     */
    private var handle: Long = nativeDecoderCreate(sampleRate, channels)
    val frameSize: Int = 960 // 20 ms @ 48 kHz

    val isEnabled: Boolean get() = handle != 0L

    /** Decodes one packet into PCM16, or returns null when the decoder is not available.
     *  [frameSize] is the maximum number of samples to decode; with [fec]=true the
     *  in-band FEC data of this packet is used. A null [data] asks for packet-loss concealment. */
    fun decode(data: ByteArray?, frameSize: Int = this.frameSize, fec: Boolean = false): ShortArray? {
        if (!isEnabled) return null
        return nativeDecode(handle, data, frameSize, fec)
    }

    /**
     * Zeroing the handle makes repeat close a no-op. After close, decode returns null instead of
     * using a freed handle.
     */
    override fun close() {
        if (handle != 0L) {
            nativeDecoderDestroy(handle)
            handle = 0L
        }
    }

    private external fun nativeDecoderCreate(sampleRate: Int, channels: Int): Long
    private external fun nativeDecoderDestroy(handle: Long)
    private external fun nativeDecode(
        handle: Long,
        opusData: ByteArray?,
        frameSize: Int,
        fec: Boolean,
    ): ShortArray?
}
