// Stands in for what a video call needs of the device and the host lacks: the camera's frame stream,
// the GPU's window surfaces and the H.264 codec. Robolectric shadows, registered in
// src/test/resources/robolectric.properties, over Robolectric's own where it has one:
// - CameraCaptureSessionImpl: a repeating request posts a frame, stamped with its capture time, to
//   each of its target Surfaces at the request's frame rate until the session closes.
// - SurfaceTexture: keeps the times of the frames posted to it in order; updateTexImage latches the
//   next one, which getTimestamp gives.
// - EGL14 and EGLExt: the EGL_NO_* constants get their objects, as the native class init gives them;
//   a window surface keeps the Surface it draws on and the presentation time set for its next frame;
//   eglSwapBuffers hands that frame to the encoder whose input Surface it is.
// - MediaCodec: an encoder's createInputSurface hands out a Surface, and each frame swapped onto it
//   comes out as one output buffer with that frame's presentation time: an Annex-B access unit, an IDR
//   slice every I-frame interval (counted in frames at the configured frame rate, as device encoders
//   count it) and a non-IDR slice otherwise, holding the picture's number since the IDR. A decoder's
//   output buffer released for rendering is posted to the decoder's output Surface. The rest is
//   Robolectric's ShadowMediaCodec, whose decoder passes each access unit through.
package org.torravik.stubs

import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CaptureRequest
import android.media.MediaCodec
import android.media.MediaCrypto
import android.media.MediaFormat
import android.opengl.EGL14
import android.opengl.EGLConfig
import android.opengl.EGLContext
import android.opengl.EGLDisplay
import android.opengl.EGLExt
import android.opengl.EGLSurface
import android.os.Handler
import android.view.Surface
import java.util.Collections
import java.util.Timer
import java.util.WeakHashMap
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicLong
import kotlin.concurrent.fixedRateTimer
import kotlin.math.roundToInt
import org.robolectric.annotation.ClassName
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl
import org.robolectric.shadows.ShadowEGL14
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowSurface
import org.robolectric.shadows.ShadowSurfaceTexture
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

/** The input Surfaces encoders handed out, each with its encoder. */
private val encoderInputs = Collections.synchronizedMap(WeakHashMap<Surface, ShadowVideoCodec>())

/** An EGL window surface: the Surface it draws on and the presentation time of its next frame. */
private class Window(val surface: Surface?) { @Volatile var ptsNs = 0L }

private val windows = ConcurrentHashMap<EGLSurface, Window>()
private val lastWindowHandle = AtomicLong(0x1000)

/** The EGL object of class [type] with native handle [handle]. */
private fun <T> egl(type: Class<T>, handle: Long): T =
    ReflectionHelpers.callConstructor(type, ClassParameter.from(Long::class.javaPrimitiveType, handle))

@Implements(className = "android.hardware.camera2.impl.CameraCaptureSessionImpl")
class ShadowCameraStream : ShadowCameraCaptureSessionImpl() {
    private var stream: Timer? = null

    @Implementation
    override fun setRepeatingRequest(request: CaptureRequest, callback: CameraCaptureSession.CaptureCallback?, handler: Handler?): Int {
        val fps = request.get(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE)?.upper ?: 30
        stream?.cancel()
        // The period is in whole milliseconds, so 30 fps gives 33 ms, about 30.3 frames a second.
        // Stamps are wall-clock times from the Timer in whole milliseconds, while a camera stamps
        // its frames from its sensor clock, not the wall clock.
        stream = fixedRateTimer("camera", daemon = true, period = 1000L / fps) {
            // Each frame is stamped with its capture time as scheduled, also when a busy host runs it
            // late. A target released meanwhile takes no more frames.
            val capturedNs = scheduledExecutionTime() * 1_000_000
            for (s in request.targets) runCatching {
                Shadow.extract<ShadowSurface>(s).surfaceTexture?.let { Shadow.extract<ShadowFrameTexture>(it).frameTimes += capturedNs }
                s.unlockCanvasAndPost(s.lockCanvas(null))
            }
        }
        return super.setRepeatingRequest(request, callback, handler)
    }

    @Implementation
    override fun close() {
        stream?.cancel()
        super.close()
    }
}

@Implements(SurfaceTexture::class)
class ShadowFrameTexture : ShadowSurfaceTexture() {
    /** Times of the frames posted and not yet latched, oldest first. */
    internal val frameTimes = ConcurrentLinkedQueue<Long>()
    @Volatile private var timestampNs = 0L

    @Implementation protected fun nativeUpdateTexImage() { frameTimes.poll()?.let { timestampNs = it } }
    @Implementation protected fun nativeGetTimestamp(): Long = timestampNs
}

@Implements(EGL14::class)
class ShadowVideoEgl : ShadowEGL14() {
    companion object {
        /** EGL14's class init, which gives the EGL_NO_* constants their objects of handle 0. */
        @JvmStatic @Implementation
        fun _nativeClassInit() {
            EGL14.EGL_NO_CONTEXT = egl(EGLContext::class.java, 0)
            EGL14.EGL_NO_DISPLAY = egl(EGLDisplay::class.java, 0)
            EGL14.EGL_NO_SURFACE = egl(EGLSurface::class.java, 0)
        }

        // Named apart from ShadowEGL14's own statics, which Kotlin would not let these hide.
        @JvmStatic @Implementation(methodName = "eglCreateWindowSurface")
        fun createWindowSurface(display: EGLDisplay, config: EGLConfig, win: Any, attribs: IntArray, offset: Int): EGLSurface =
            egl(EGLSurface::class.java, lastWindowHandle.incrementAndGet()).also { windows[it] = Window(win as? Surface) }

        @JvmStatic @Implementation(methodName = "eglSwapBuffers")
        fun swapBuffers(display: EGLDisplay, surface: EGLSurface): Boolean {
            // An unknown surface still gets true here, where EGL returns false with
            // EGL_BAD_SURFACE. Nothing drawn is passed on, only the frame's presentation time.
            val window = windows[surface] ?: return true
            window.surface?.takeIf { it.isValid }?.let { encoderInputs[it]?.encode(window.ptsNs) }
            return true
        }
    }
}

@Implements(EGLExt::class)
class ShadowVideoEglExt {
    companion object {
        @JvmStatic @Implementation
        fun eglPresentationTimeANDROID(display: EGLDisplay, surface: EGLSurface, ns: Long): Boolean =
            windows[surface]?.let { it.ptsNs = ns; true } ?: false
    }
}

@Implements(MediaCodec::class)
class ShadowVideoCodec : ShadowMediaCodec() {
    private var output: Surface? = null
    private var frames = 0L

    @Implementation
    override fun native_configure(
        keys: Array<String>?, values: Array<Any>?, surface: Surface?, crypto: MediaCrypto?,
        @ClassName("android.os.IHwBinder") descramblerBinder: Any?, flags: Int,
    ) {
        output = surface
        super.native_configure(keys, values, surface, crypto, descramblerBinder, flags)
    }

    /**
     * There is no state check here. MediaCodec allows this call only after configure and before
     * start, and throws IllegalStateException otherwise.
     */
    @Implementation
    protected fun createInputSurface(): Surface = Surface(SurfaceTexture(0)).also { encoderInputs[it] = this }

    /** Encodes the frame swapped onto the input surface with presentation time [ptsNs]. */
    internal fun encode(ptsNs: Long) {
        val format = getInputFormat()
        val interval = format.getNumber(MediaFormat.KEY_I_FRAME_INTERVAL).toFloat() * format.getNumber(MediaFormat.KEY_FRAME_RATE).toFloat()
        // A negative I-frame interval is coerced to 1 here, so every frame becomes an IDR.
        // MediaCodec takes a negative interval to mean no key frame after the first.
        val picture = frames++ % interval.roundToInt().coerceAtLeast(1)
        // With every buffer still held by the drain, the frame is dropped, as a busy encoder drops it.
        val index = native_dequeueInputBuffer(0)
        if (index < 0) return
        val unit = byteArrayOf(0, 0, 0, 1, if (picture == 0L) 0x65 else 0x41, picture.toByte())
        getBuffer(true, index)!!.put(unit)
        native_queueInputBuffer(index, 0, unit.size, ptsNs / 1000, if (picture == 0L) MediaCodec.BUFFER_FLAG_KEY_FRAME else 0)
    }

    @Implementation
    override fun releaseOutputBuffer(index: Int, render: Boolean) {
        super.releaseOutputBuffer(index, render)
        val target = output ?: return
        // The post carries a blank canvas, not the decoded picture.
        if (render && target.isValid) target.unlockCanvasAndPost(target.lockCanvas(null))
    }
}
