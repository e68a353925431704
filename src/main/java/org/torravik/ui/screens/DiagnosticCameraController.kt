/*
 * Shows a Camera2 preview from the front or back lens in a TextureView and reports status to a
 * callback on the main thread. Camera callbacks run on a private handler thread: start opens the
 * device, onOpened builds a session on the view's surface, and onConfigured starts the repeating
 * request and sets the view's rotation and mirroring. switchCamera flips the lens and restarts
 * with the last view and callback.
 */
package org.torravik.ui.screens

import android.annotation.SuppressLint
import android.content.Context
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.hardware.camera2.params.OutputConfiguration
import android.hardware.camera2.params.SessionConfiguration
import android.os.HandlerThread
import android.view.Surface
import android.view.TextureView
import com.torravik.sdk.CameraOrientationCalibration
import com.torravik.sdk.CameraRotation

@SuppressLint("MissingPermission")
internal class DiagnosticCameraController(
  private val appContext: Context
) {
  private val manager = appContext.getSystemService(CameraManager::class.java)
  private val thread = HandlerThread("DiagnosticCamera").apply { start() }
  private val handler = android.os.Handler(thread.looper)
  private var device: CameraDevice? = null
  private var session: CameraCaptureSession? = null
  private var surface: Surface? = null
  /** Bumped by stop, so a camera that opens after a stop or a switch is closed at once. */
  @Volatile private var generation = 0
  /**
   * Starts on the front lens; cameraId picks the first camera whose lens faces this way.
   */
  private var facing = CameraCharacteristics.LENS_FACING_FRONT
  private var target: TextureView? = null
  private var status: ((Boolean, String) -> Unit)? = null

  fun isFront(): Boolean = facing == CameraCharacteristics.LENS_FACING_FRONT

  fun start(texture: TextureView, onStatus: (Boolean, String) -> Unit) {
    // Saved before the checks below, so switchCamera can restart even when this attempt fails.
    target = texture
    status = onStatus
    val surfaceTexture = texture.surfaceTexture ?: run {
      onStatus(false, "Camera preview is not ready.")
      return
    }
    val cameraId = cameraId() ?: run {
      onStatus(false, "No camera is available.")
      return
    }
    // The preview buffer is fixed at 960 by 720, whatever the view size.
    surfaceTexture.setDefaultBufferSize(960, 720)
    val surface = Surface(surfaceTexture).also { this.surface = it }
    val opening = generation
    try {
      manager.openCamera(cameraId, object : CameraDevice.StateCallback() {
        override fun onOpened(camera: CameraDevice) {
          if (opening != generation) {
            camera.close()
            return
          }
          device = camera
          val request = camera.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW).apply {
            addTarget(surface)
          }
          val callback = object : CameraCaptureSession.StateCallback() {
            override fun onConfigured(configured: CameraCaptureSession) {
              session = configured
              configured.setRepeatingRequest(request.build(), null, handler)
              // Rotation changes the view, so it is posted to the main thread rather than run on
              // the camera thread.
              android.os.Handler(android.os.Looper.getMainLooper()).post(::refreshRotation)
              notifyStatus(true, "Camera preview is running.")
            }

            override fun onConfigureFailed(configured: CameraCaptureSession) {
              notifyStatus(false, "Unable to configure the camera preview.")
            }
          }
          camera.createCaptureSession(
            SessionConfiguration(
              SessionConfiguration.SESSION_REGULAR,
              listOf(OutputConfiguration(surface)),
              { runnable -> handler.post(runnable) },
              callback
            )
          )
        }

        override fun onDisconnected(camera: CameraDevice) {
          // stop bumps generation and frees the surface before the failure is reported.
          stop()
          notifyStatus(false, "Camera was disconnected.")
        }

        override fun onError(camera: CameraDevice, error: Int) {
          stop()
          notifyStatus(false, "Camera error $error.")
        }
      }, handler)
    } catch (_: SecurityException) {
      onStatus(false, "Camera permission is required.")
    } catch (_: Exception) {
      onStatus(false, "Unable to open the camera.")
    }
  }

  fun switchCamera() {
    // stop runs first, so the old session and surface are freed before start makes new ones for
    // the other lens.
    stop()
    facing = if (facing == CameraCharacteristics.LENS_FACING_FRONT) {
      CameraCharacteristics.LENS_FACING_BACK
    } else {
      CameraCharacteristics.LENS_FACING_FRONT
    }
    val currentTarget = target
    val currentStatus = status
    if (currentTarget != null && currentStatus != null) start(currentTarget, currentStatus)
  }

  fun stop() {
    generation++
    try {
      session?.close()
    } catch (_: Exception) {
    }
    try {
      device?.close()
    } catch (_: Exception) {
    }
    session = null
    device = null
    // Releasing the Surface wrapper does not release the SurfaceTexture, which the TextureView
    // owns.
    surface?.release()
    surface = null
  }

  fun release() {
    stop()
    thread.quitSafely()
  }

  /**
   * Returns null when no camera has the current facing, which start reports as no camera
   * available.
   */
  private fun cameraId(): String? = manager.cameraIdList.firstOrNull { id ->
    manager.getCameraCharacteristics(id).get(CameraCharacteristics.LENS_FACING) == facing
  }

  private fun notifyStatus(running: Boolean, message: String) {
    android.os.Handler(android.os.Looper.getMainLooper()).post { status?.invoke(running, message) }
  }

  fun refreshRotation() {
    val targetView = target ?: return
    // Falls back to 90 degrees if the lookup throws or no camera matches.
    val sensor = try {
      cameraId()?.let { manager.getCameraCharacteristics(it) }
        ?.get(CameraCharacteristics.SENSOR_ORIENTATION) ?: 90
    } catch (_: Exception) {
      90
    }
    val front = facing == CameraCharacteristics.LENS_FACING_FRONT
    @Suppress("DEPRECATION")
    val displayRotation = targetView.display?.rotation ?: android.view.Surface.ROTATION_0
    // The raw angle comes from sensor orientation, display rotation and facing; the stored
    // calibration for this facing is then added and the sum is taken modulo 360, so a raw 270 plus
    // 180 gives 90.
    val raw = CameraRotation.rawDegrees(sensor, displayRotation, front)
    targetView.rotation =
                    ((raw +
                                    CameraOrientationCalibration.get(appContext, front)) %
                            360)
                            .toFloat()
    // Front previews are mirrored horizontally, and back previews reset the scale in case the view
    // was mirrored before.
    targetView.scaleX = if (front) -1f else 1f
  }
}
