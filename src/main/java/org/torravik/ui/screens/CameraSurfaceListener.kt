/*
 * Stops the camera preview when its TextureView surface is destroyed and marks the shared Compose
 * state as not running; other surface events are ignored.
 */
package org.torravik.ui.screens

import android.graphics.SurfaceTexture
import android.view.TextureView
import androidx.compose.runtime.MutableState

internal class CameraSurfaceListener(
  private val cameraController: DiagnosticCameraController,
  private val isCameraRunning: MutableState<Boolean>
) : TextureView.SurfaceTextureListener {
  override fun onSurfaceTextureAvailable(surface: SurfaceTexture, width: Int, height: Int) = Unit

  override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture, width: Int, height: Int) = Unit

  override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean {
    cameraController.stop()
    isCameraRunning.value = false
    // Returning true lets the TextureView release the SurfaceTexture itself.
    return true
  }

  override fun onSurfaceTextureUpdated(surface: SurfaceTexture) = Unit
}
