/*
 * Wraps a native Opus encoder held as a handle: the constructor creates it through JNI, encode and
 * the setters pass the handle to native calls, and close destroys it. A zero handle means creation
 * returned zero or the encoder is closed, and every public method then does nothing or returns
 * null.
 */
package com.torravik.sdk

class OpusEncoder(
    sampleRate: Int = 48000,
    channels: Int = 1,
    application: Int = APPLICATION_VOIP,
) : AutoCloseable {
    private var handle: Long = nativeEncoderCreate(sampleRate, channels, application)

    val isEnabled: Boolean get() = handle != 0L

    fun encode(pcm: ShortArray, frameSize: Int): ByteArray? {
        if (!isEnabled) return null
        return nativeEncode(handle, pcm, frameSize)
    }

    fun setBitRate(bitsPerSecond: Int) {
        // The control call's integer result is ignored, so a rejected setting is not reported.
        if (isEnabled) nativeEncoderCtl(handle, CTL_SET_BITRATE, bitsPerSecond)
    }

    fun setComplexity(level: Int) {
        if (isEnabled) nativeEncoderCtl(handle, CTL_SET_COMPLEXITY, level)
    }

    fun setVBR(enabled: Boolean) {
        if (isEnabled) nativeEncoderCtl(handle, CTL_SET_VBR, if (enabled) 1 else 0)
    }

    /** Emit in-band FEC for recovering previous-frame loss at the decoder. */
    fun setFEC(enabled: Boolean) {
        if (isEnabled) nativeEncoderCtl(handle, CTL_SET_INBAND_FEC, if (enabled) 1 else 0)
    }

    /** Expected packet-loss percentage (0-100); calibrates FEC strength. */
    fun setPacketLossPerc(percent: Int) {
        if (isEnabled) nativeEncoderCtl(handle, CTL_SET_PACKET_LOSS_PERC, percent)
    }

    override fun close() {
        if (handle != 0L) {
            nativeEncoderDestroy(handle)
            // Zeroing makes repeated close calls no-ops and keeps later calls off the destroyed
            // encoder.
            handle = 0L
        }
    }

    private external fun nativeEncoderCreate(sampleRate: Int, channels: Int, application: Int): Long
    private external fun nativeEncoderDestroy(handle: Long)
    private external fun nativeEncode(handle: Long, pcm: ShortArray, frameSize: Int): ByteArray?
    private external fun nativeEncoderCtl(handle: Long, request: Int, value: Int): Int

    companion object {
        init {
            // Runs when the class is initialized, before the constructor's first native call.
            System.loadLibrary("torravik_jni")
        }

        const val APPLICATION_VOIP = 2048
        const val CTL_SET_BITRATE = 4002
        const val CTL_SET_COMPLEXITY = 4010
        const val CTL_SET_VBR = 4006
        const val CTL_SET_INBAND_FEC = 4012
        const val CTL_SET_PACKET_LOSS_PERC = 4014
    }
}
