/*
 * Releases the audio controller and then the camera controller when the enclosing Compose
 * disposable effect is disposed.
 */
package org.torravik.ui.screens

import androidx.compose.runtime.DisposableEffectResult

internal class AudioCameraDisposable(
  private val audioController: DiagnosticAudioController,
  private val cameraController: DiagnosticCameraController
) : DisposableEffectResult {
  override fun dispose() {
    audioController.release()
    cameraController.release()
  }
}
