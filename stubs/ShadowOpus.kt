// Stands in for the Opus part of the native library torravik_jni (libopus behind
// com.torravik.sdk.OpusEncoder and OpusDecoder): hands on to Concentus, a pure-Java Opus codec.
package org.torravik.stubs

import io.github.jaredmdobson.concentus.OpusApplication
import io.github.jaredmdobson.concentus.OpusDecoder
import io.github.jaredmdobson.concentus.OpusEncoder
import io.github.jaredmdobson.concentus.OpusException
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/** libopus return codes the natives pass on. */
private const val OPUS_OK = 0
private const val OPUS_BAD_ARG = -1
private const val OPUS_UNIMPLEMENTED = -5

@Implements(className = "com.torravik.sdk.OpusEncoder")
class ShadowOpusEncoder {
    @Implementation fun nativeEncoderCreate(sampleRate: Int, channels: Int, application: Int): Long {
        val mode = when (application) {
            2048 -> OpusApplication.OPUS_APPLICATION_VOIP
            2049 -> OpusApplication.OPUS_APPLICATION_AUDIO
            2051 -> OpusApplication.OPUS_APPLICATION_RESTRICTED_LOWDELAY
            else -> return 0L
        }
        return try { Handles.put(OpusEncoder(sampleRate, channels, mode)) } catch (_: OpusException) { 0L }
    }
    @Implementation fun nativeEncoderDestroy(handle: Long) { Handles.get<OpusEncoder>(handle)?.let { Handles.remove(handle) } }
    @Implementation fun nativeEncode(handle: Long, pcm: ShortArray, frameSize: Int): ByteArray? {
        val encoder = Handles.get<OpusEncoder>(handle) ?: return null
        val packet = ByteArray(MAX_PACKET)
        return try { packet.copyOf(encoder.encode(pcm, 0, frameSize, packet, 0, packet.size)) } catch (_: OpusException) { null }
    }
    @Implementation fun nativeEncoderCtl(handle: Long, request: Int, value: Int): Int {
        val encoder = Handles.get<OpusEncoder>(handle) ?: return OPUS_BAD_ARG
        // Only these five requests are applied. libopus takes many more encoder ctl requests, and
        // each of them answers OPUS_UNIMPLEMENTED here.
        when (request) {
            4002 -> encoder.bitrate = value
            4006 -> encoder.useVBR = value != 0
            4010 -> encoder.complexity = value
            4012 -> encoder.useInbandFEC = value != 0
            4014 -> encoder.packetLossPercent = value
            else -> return OPUS_UNIMPLEMENTED
        }
        return OPUS_OK
    }

    private companion object {
        /** The largest Opus packet. */
        const val MAX_PACKET = 1275
    }
}

@Implements(className = "com.torravik.sdk.OpusDecoder")
class ShadowOpusDecoder {
    private class Decoder(val codec: OpusDecoder, val channels: Int)

    @Implementation fun nativeDecoderCreate(sampleRate: Int, channels: Int): Long =
        try { Handles.put(Decoder(OpusDecoder(sampleRate, channels), channels)) } catch (_: OpusException) { 0L }
    @Implementation fun nativeDecoderDestroy(handle: Long) { Handles.get<Decoder>(handle)?.let { Handles.remove(handle) } }
    /** A null [opusData] conceals one lost packet. */
    @Implementation fun nativeDecode(handle: Long, opusData: ByteArray?, frameSize: Int, fec: Boolean): ShortArray? {
        val decoder = Handles.get<Decoder>(handle) ?: return null
        val pcm = ShortArray(frameSize * decoder.channels)
        return try {
            val samples = decoder.codec.decode(opusData, 0, opusData?.size ?: 0, pcm, 0, frameSize, fec)
            pcm.copyOf(samples * decoder.channels)
        } catch (_: OpusException) {
            null
        }
    }
}
