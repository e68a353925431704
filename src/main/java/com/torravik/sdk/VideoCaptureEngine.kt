package com.torravik.sdk

import android.content.Context
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.params.OutputConfiguration
import android.hardware.camera2.params.SessionConfiguration
import android.hardware.display.DisplayManager
import android.media.MediaRecorder
import android.os.Handler
import android.os.HandlerThread
import android.util.Log
import android.util.Range
import android.util.Size
import android.view.Display
import android.view.Surface
import java.nio.ByteBuffer
import java.util.concurrent.Executor

/**
 * Manages Camera2 capture and H264 encoding.
 * 
 * Pipeline:
 *   Camera2 → CameraFrameRotator → H264Encoder
 *       → TorravikClient.sendVideoFrame(data)
 * 
 * Threading:
 *   - bgThread: Camera2 session setup, surface lifecycle
 */
internal class VideoCaptureEngine(private val context: Context) {

    companion object {
        private const val TAG = "VideoCapEng"
    }
    
    sealed class State {
        object Idle : State()
        data class Capturing(val streamId: Int) : State()
        data class Paused(val streamId: Int) : State()
    }
    
    var state: State = State.Idle
        private set
    
    /** Camera preview surface; changing it while capturing reopens the session. */
    var previewSurface: Surface? = null
        set(value) {
            if (field != value) {
                field = value
                // Reopen camera session if surface changed while capturing
                val capturing = state as? State.Capturing ?: return
                // If there is no camera surface yet, no session is reopened. The new preview is
                // still stored for the next open.
                val currentSurface = currentCameraSurface ?: return
                closeSession()
                openCameraAndSession(currentFacing, currentSurface, baseConfig)
                // The same stream id is kept across the reopen.
                state = State.Capturing(capturing.streamId)
            }
        }

    /**
     * Volatile, so a read on another thread sees the latest assignment.
     */
    @Volatile
    private var clientRef: TorravikClient? = null

    var client: TorravikClient?
        get() = clientRef
        set(value) {
            clientRef = value
        }

    private var streamId: Int = 0
    /** Presentation time of the first encoded frame, or -1 until one arrives. */
    private var basePtsUs: Long = -1L
    private var didLogFirstEncodedFrame: Boolean = false
    
    private var currentFacing: Int = CameraCharacteristics.LENS_FACING_FRONT
    private var encoder: H264Encoder? = null
    private var captureSession: CameraCaptureSession? = null
    private var cameraDevice: CameraDevice? = null
    /** Bumped by closeSession, so an open that completes after a teardown is closed at once. */
    @Volatile private var openGeneration = 0
    private var baseConfig: VideoConfig = VideoConfig.DEFAULT
    private var frameRotator: CameraFrameRotator? = null

    /** Tracks the current camera-facing surface so preview changes can reopen the session. */
    private var currentCameraSurface: Surface? = null

    /** Last encoder input surface. */
    private var currentEncoderSurface: Surface? = null

    /** Last applied encoded-frame rotation. Set whenever the rotator is built. */
    private var currentRotationDegrees: Int = 0
    private var displayListenerRegistered: Boolean = false

    private val displayListener = object : DisplayManager.DisplayListener {
        override fun onDisplayAdded(displayId: Int) {}
        override fun onDisplayRemoved(displayId: Int) {}
        override fun onDisplayChanged(displayId: Int) {
            // Only rotation of the default display affects the encoded orientation.
            if (displayId != Display.DEFAULT_DISPLAY) return
            handleDisplayRotationChanged()
        }
    }
    
    private val bgThread = HandlerThread("VideoCaptureEngine").apply { start() }
    internal val bgHandler  = Handler(bgThread.looper)
    
    val isFrontFacing: Boolean
        get() = currentFacing == CameraCharacteristics.LENS_FACING_FRONT

    /** Sensor orientation of the current camera, 90 if it cannot be read. */
    val currentSensorOrientation: Int
        get() {
            // The fallback 90 is used when no camera has this facing or its characteristics cannot
            // be read.
            val cameraId = pickCameraId(currentFacing) ?: return 90
            return try {
                cameraManager.getCameraCharacteristics(cameraId)
                    .get(CameraCharacteristics.SENSOR_ORIENTATION) ?: 90
            } catch (e: Exception) {
                90
            }
        }
    
    /**
     * Start camera capture and encoding for the given stream.
     */
    fun startCapture(streamId: Int, client: TorravikClient, config: VideoConfig? = null) {
        // Capture starts only from Idle. A paused capture must be resumed or stopped first.
        if (state != State.Idle) return
        this.client = client
        this.streamId = streamId
        this.basePtsUs = -1L
        this.didLogFirstEncodedFrame = false
        // Priority: explicitly passed config > persisted memory > auto-detect
        baseConfig = config
            ?: VideoQualityMemory.load(context)
            ?: pickBestConfig(currentFacing)
        // The encoder gets width and height already swapped for the current display rotation.
        val enc = H264Encoder(effectiveConfig(baseConfig, computeRotationDegrees()))
        enc.setOnEncodedFrame { data, isKey, pts ->
            var base = basePtsUs
            // The first encoded frame fixes the zero point. startCapture resets basePtsUs to -1,
            // so each capture starts its timestamps at 0.
            if (base < 0L) {
                basePtsUs = pts
                base = pts
            }
            // Encoder timestamps are in microseconds; the result is milliseconds since the first
            // encoded frame, floored at 0. For example, base 5_000_000 and pts 5_033_333 give 33.
            val ts = ((pts - base) / 1000L).coerceAtLeast(0L).toInt()
            send(data, isKey, ts)
        }
        encoder = enc

        val encoderSurface = enc.start()
        val cameraSurface = buildRotatorAndCameraSurface(encoderSurface)
        openCameraAndSession(currentFacing, cameraSurface, baseConfig)
        state = State.Capturing(streamId)
        registerDisplayListener()
    }
    
    /**
     * Stop capture and release all resources.
     */
    fun stopCapture() {
        // The listener is unregistered first, so rotation events cannot rebuild the pipeline
        // during teardown.
        unregisterDisplayListener()
        closeSession()
        encoder?.stop()
        encoder = null
        frameRotator?.release()
        frameRotator = null
        // With the client cleared, encoded frames that arrive after stop are dropped in send.
        client = null
        state = State.Idle
    }
    
    /**
     * Pause without stopping the encoder.
     */
    fun pauseCapture() {
        // Only a capturing engine can pause. The encoder is kept, and resumeCapture reuses it via
        // start().
        val capturing = state as? State.Capturing ?: return
        val sid = capturing.streamId
        closeSession()
        frameRotator?.release()
        frameRotator = null
        state = State.Paused(sid)
    }
    
    fun resumeCapture() {
        val paused = state as? State.Paused ?: return
        val sid = paused.streamId
        val enc = encoder ?: return
        // If the encoder gives no surface, the state stays Paused.
        val encoderSurface = enc.start() ?: return
        val cameraSurface = buildRotatorAndCameraSurface(encoderSurface)
        openCameraAndSession(currentFacing, cameraSurface, baseConfig)
        state = State.Capturing(sid)
    }
    
    /**
     * Toggle between front and back camera.
     */
    fun switchCamera() {
        val newFacing = if (isFrontFacing) CameraCharacteristics.LENS_FACING_BACK
                        else CameraCharacteristics.LENS_FACING_FRONT
        setCameraFacing(newFacing == CameraCharacteristics.LENS_FACING_FRONT)
    }
    
    /**
     * Set camera facing explicitly.
     */
    fun setCameraFacing(front: Boolean) {
        val newFacing = if (front) CameraCharacteristics.LENS_FACING_FRONT
                        else CameraCharacteristics.LENS_FACING_BACK
        // The facing is stored even when not capturing, and the next startCapture uses it.
        currentFacing = newFacing
        val capturing = state as? State.Capturing ?: return
        val sid = capturing.streamId
        closeSession()
        // Reuse existing encoder surface — just switch the camera input
        val enc = encoder ?: return
        // A null surface from start() leaves the session closed while the state stays Capturing.
        val encoderSurface = enc.start() ?: return
        val cameraSurface = buildRotatorAndCameraSurface(encoderSurface)
        openCameraAndSession(currentFacing, cameraSurface, baseConfig)
        state = State.Capturing(sid)
    }

    fun requestKeyframe() {
        encoder?.requestKeyframe()
    }

    /**
     * Step encoder config down one quality tier.
     * Does nothing if already at the lowest tier.
     */
    fun degradeQuality() {
        val next = baseConfig.steppedDown() ?: return
        Log.d(TAG, "degradeQuality: ${baseConfig.width}x${baseConfig.height}@${baseConfig.fps} -> ${next.width}x${next.height}@${next.fps}")
        baseConfig = next
        // The lower tier is saved even when not capturing. A later startCapture without an
        // explicit config loads it.
        VideoQualityMemory.save(context, next)
        val capturing = state as? State.Capturing ?: return
        val sid = capturing.streamId
        closeSession()
        val enc = encoder ?: return
        val encoderSurface = enc.reconfigure(effectiveConfig(next, currentRotationDegrees)) ?: return
        val cameraSurface = buildRotatorAndCameraSurface(encoderSurface)
        openCameraAndSession(currentFacing, cameraSurface, next)
        // A keyframe is requested so the stream at the new size starts with a frame that decodes
        // on its own.
        encoder?.requestKeyframe()
        state = State.Capturing(sid)
    }
    
    // -------------------------------------------------------------------------
    // Private — mirroring
    // -------------------------------------------------------------------------

    private val isMirrored get() = isFrontFacing

    // -------------------------------------------------------------------------
    // Private — rotation & aspect ratio helpers
    // -------------------------------------------------------------------------

    private fun getDisplayManager(): DisplayManager =
        context.getSystemService(Context.DISPLAY_SERVICE) as DisplayManager

    private fun computeRotationDegrees(): Int {
        val rotation = try {
            getDisplayManager().getDisplay(Display.DEFAULT_DISPLAY)?.rotation ?: Surface.ROTATION_0
        } catch (e: Exception) {
            Surface.ROTATION_0
        }
        return CameraRotation.encodedDegrees(rotation)
    }

    /** Encoder width and height are swapped when the encoded frame is portrait. */
    private fun needsSwap(rotationDegrees: Int): Boolean =
        CameraRotation.encodedFrameIsPortrait(rotationDegrees)

    private fun effectiveConfig(config: VideoConfig, rotationDegrees: Int): VideoConfig =
        if (needsSwap(rotationDegrees)) config.copy(width = config.height, height = config.width) else config

    /** Build a GL rotator that sits between camera and encoder, return camera input surface. */
    private fun buildRotatorAndCameraSurface(encoderSurface: Surface): Surface {
        currentEncoderSurface = encoderSurface
        val rotation = computeRotationDegrees()
        currentRotationDegrees = rotation
        val eff = effectiveConfig(baseConfig, rotation)
        // The previous rotator is released before a new one is built, so only one rotator exists
        // at a time.
        frameRotator?.release()
        val rotator = CameraFrameRotator()
        // The camera writes into the rotator at the base (unswapped) size, and the rotator writes
        // to the encoder at the rotation-adjusted size. For example, 1280x720 with a portrait
        // encoded frame becomes 720x1280 at the encoder.
        val cameraSurface = rotator.configure(
            cameraWidth = baseConfig.width,
            cameraHeight = baseConfig.height,
            encoderSurface = encoderSurface,
            encoderWidth = eff.width,
            encoderHeight = eff.height,
            rotationDegrees = rotation,
            mirrored = isMirrored
        )
        frameRotator = rotator
        currentCameraSurface = cameraSurface
        return cameraSurface
    }

    private fun registerDisplayListener() {
        if (displayListenerRegistered) return
        getDisplayManager().registerDisplayListener(displayListener, null)
        displayListenerRegistered = true
    }

    private fun unregisterDisplayListener() {
        if (!displayListenerRegistered) return
        getDisplayManager().unregisterDisplayListener(displayListener)
        displayListenerRegistered = false
    }

    /**
     * Handle a display orientation change while capturing.
     * If swap state changed (portrait ↔ landscape), restart camera session with new encoder config.
     * Otherwise just update GL transform matrix — no session restart needed.
     */
    private fun handleDisplayRotationChanged() {
        val capturing = state as? State.Capturing ?: return
        val sid = capturing.streamId
        val newRot = computeRotationDegrees()
        // If rotation is unchanged, nothing is rebuilt. This also skips display events that do not
        // change orientation.
        if (newRot == currentRotationDegrees) return

        val wasSwapped = needsSwap(currentRotationDegrees)
        val nowSwapped = needsSwap(newRot)

        // If width and height keep their order, the encoder format and surface stay valid, so only
        // the GL transform changes. The camera session is not touched.
        if (wasSwapped == nowSwapped) {
            // Same swap state → just update GL transform, MediaCodec surface is still valid.
            currentRotationDegrees = newRot
            frameRotator?.updateTransform(newRot, isMirrored)
        } else {
            // Swap state flipped → encoder format must change, restart full pipeline.
            closeSession()
            val enc = encoder ?: return
            // Only the encoder takes the swapped size. The camera is reopened below with
            // baseConfig because it still feeds the rotator at base dimensions.
            val encoderSurface = enc.reconfigure(effectiveConfig(baseConfig, newRot)) ?: return
            val cameraSurface = buildRotatorAndCameraSurface(encoderSurface)
            openCameraAndSession(currentFacing, cameraSurface, baseConfig)
            // A keyframe is requested so the stream after the size change starts with a frame that
            // decodes on its own.
            encoder?.requestKeyframe()
            state = State.Capturing(sid)
        }
    }

    // -------------------------------------------------------------------------
    // Private
    // -------------------------------------------------------------------------
    
    private fun send(data: ByteArray, isKeyframe: Boolean, timestampMs: Int) {
        val c = client ?: return
        // Logged once per capture, because startCapture resets the flag.
        if (!didLogFirstEncodedFrame) {
            didLogFirstEncodedFrame = true
            Log.d(TAG, "send: first encoded frame, len=${data.size} keyframe=$isKeyframe")
        }
        val buf = ByteBuffer.wrap(data)
        val rc = c.sendVideoFrame(streamId, timestampMs.toLong(), isKeyframe, buf)
        // Code -3 → step down quality tier
        if (rc == -3) {
            degradeQuality()
            return
        }
        if (rc != 0) Log.w(TAG, "sendVideoFrame failed, code=$rc")
    }

    /**
     * Open the camera device and create a capture session.
     * Attaches both the encoder surface and the preview surface (if available).
     * The session is configured on bgHandler background thread.
     */
    private fun openCameraAndSession(
        facing: Int,
        encoderSurface: Surface,
        config: VideoConfig
    ) {
        val cameraId = pickCameraId(facing) ?: return
        val generation = openGeneration

        // Build output surface list
        val surfaces = listOfNotNull(encoderSurface, previewSurface)

        if (context.checkSelfPermission(android.Manifest.permission.CAMERA)
            != android.content.pm.PackageManager.PERMISSION_GRANTED) {
            Log.w(TAG, "openCameraAndSession: no camera permission, video not started")
            return
        }
        cameraManager.openCamera(cameraId, object : CameraDevice.StateCallback() {
            override fun onOpened(camera: CameraDevice) {
                if (generation != openGeneration) {
                    camera.close()
                    return
                }
                cameraDevice = camera
                val builder = camera.createCaptureRequest(
                    CameraDevice.TEMPLATE_RECORD
                ).apply {
                    for (s in surfaces) addTarget(s)
                    // If the exact-fps range cannot be set, the request goes ahead without it.
                    try {
                        set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE,
                            Range(config.fps, config.fps))
                    } catch (_: Exception) {}
                }
                val sessionCallback = object : CameraCaptureSession.StateCallback() {
                    override fun onConfigured(session: CameraCaptureSession) {
                        captureSession = session
                        try {
                            session.setRepeatingRequest(builder.build(), null, bgHandler)
                        } catch (e: Exception) {
                            Log.w(TAG, "repeating request not set for camera $cameraId: ${e.message}")
                        }
                    }
                    override fun onConfigureFailed(session: CameraCaptureSession) {
                        Log.w(TAG, "onConfigureFailed for camera $cameraId")
                    }
                }
                try {
                    val outputConfigs = surfaces.map { OutputConfiguration(it) }
                    // Session callbacks, including setRepeatingRequest in onConfigured, run on
                    // bgThread.
                    val executor = Executor { r -> bgHandler.post(r) }
                    val sessionConfig = SessionConfiguration(
                        SessionConfiguration.SESSION_REGULAR,
                        outputConfigs, executor, sessionCallback
                    )
                    camera.createCaptureSession(sessionConfig)
                } catch (e: IllegalArgumentException) {
                    Log.w(TAG, "capture session not configured for camera $cameraId: ${e.message}")
                }
            }
            // When the device disconnects, it is closed and the session and device references are
            // dropped, also when it had not been stored yet.
            override fun onDisconnected(camera: CameraDevice) {
                camera.close()
                closeSession()
            }
            override fun onError(camera: CameraDevice, error: Int) {
                Log.e(TAG, "Camera2 error: $error for camera $cameraId")
                camera.close()
                closeSession()
            }
        }, bgHandler)
    }
    
    /** Close session and device but keep encoder running. */
    private fun closeSession() {
        openGeneration++
        // Each close has its own try, so a failure closing the session does not skip closing the
        // device. Both fields are cleared either way.
        try { captureSession?.close() } catch (_: Exception) {}
        try { cameraDevice?.close() } catch (_: Exception) {}
        captureSession = null
        cameraDevice = null
    }
    
    private fun pickCameraId(facing: Int): String? {
        return try {
            // The first camera with the requested facing is used. The result is null if none
            // matches or the query throws.
            cameraManager.cameraIdList.firstOrNull { id ->
                val chars = cameraManager.getCameraCharacteristics(id)
                chars.get(CameraCharacteristics.LENS_FACING) == facing
            }
        } catch (e: Exception) { null }
    }
    
    /** Query the best supported config for the given facing direction. */
    private fun pickBestConfig(facing: Int): VideoConfig {
        val camId = pickCameraId(facing) ?: return VideoConfig.DEFAULT
        return try {
            val map = cameraManager.getCameraCharacteristics(camId)
                .get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)
                ?: return VideoConfig.DEFAULT
            // Use MediaRecorder sizes — these are the encoder-input dimensions.
            val sizes = map.getOutputSizes(MediaRecorder::class.java)
                ?: return VideoConfig.DEFAULT
            // Only sizes up to 1920x1080 are considered, and the largest area wins. The area is
            // computed as Long so width*height cannot overflow. If no size fits, 640x480 is used.
            val best = sizes.filter { it.width <= VideoConfig.MAX_WIDTH && it.height <= VideoConfig.MAX_HEIGHT }
                .maxByOrNull { it.width.toLong() * it.height }
                ?: Size(640, 480)
            // Derive bitrate from pixel count at target fps — scales with actual resolution.
            // Formula: pixels × fps / 8, clamped to 200 kbps..1.5 Mbps.
            val bitrate = (best.width.toLong() * best.height * baseConfig.fps / 8)
                .toInt().coerceIn(200_000, 1_500_000)
            VideoConfig(best.width, best.height, baseConfig.fps, 2.0, bitrate)
        } catch (e: Exception) {
            Log.w(TAG, "Failed to pick camera config for facing=$facing")
            VideoConfig.DEFAULT
        }
    }
    
    private val cameraManager: CameraManager get() =
        context.getSystemService(Context.CAMERA_SERVICE) as CameraManager
}
