/*
 * Shows the local camera preview in a TextureView inside Compose, giving the call view model a
 * Surface while the texture exists and clearing it when destroyed. The view's rotation is
 * recomputed when the texture appears, when its size changes and whenever a display changes, from
 * sensor orientation, display rotation and a calibration offset for the camera facing.
 */
package org.torravik.ui.call

import android.content.Context
import android.graphics.Rect
import android.graphics.SurfaceTexture
import android.hardware.display.DisplayManager
import android.view.Surface
import android.view.TextureView
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import com.torravik.sdk.CallViewModel
import com.torravik.sdk.CameraOrientationCalibration
import com.torravik.sdk.CameraRotation

@Composable
fun LocalPreviewSurface(callVM: CallViewModel, modifier: Modifier = Modifier) {
    val context = LocalContext.current
    // Lets the display listener reach the view built in the factory; while it is still null,
    // display changes are ignored.
    var viewRef by remember { mutableStateOf<TextureView?>(null) }
    AndroidView(
        factory = { ctx ->
            TextureView(ctx).also { view ->
                viewRef = view
                // Excludes the whole view from system gestures, rebuilt from the new bounds (width
                // r - l, height b - t) on every layout.
                view.addOnLayoutChangeListener { v, l, t, r, b, _, _, _, _ ->
                    v.systemGestureExclusionRects =
                        listOf(Rect(0, 0, r - l, b - t))
                }
                view.surfaceTextureListener = object : TextureView.SurfaceTextureListener {
                    override fun onSurfaceTextureAvailable(st: SurfaceTexture, w: Int, h: Int) {
                        callVM.localPreviewSurface = Surface(st)
                        applyRotation(view, callVM)
                    }
                    override fun onSurfaceTextureSizeChanged(st: SurfaceTexture, w: Int, h: Int) {
                        applyRotation(view, callVM)
                    }
                    // The view model's surface is cleared before returning true, which lets
                    // TextureView release the SurfaceTexture.
                    override fun onSurfaceTextureDestroyed(st: SurfaceTexture): Boolean {
                        callVM.localPreviewSurface = null
                        return true
                    }
                    override fun onSurfaceTextureUpdated(st: SurfaceTexture) {}
                }
            }
        },
        modifier = modifier,
    )

    // Keyed on callVM, so a different view model re-registers the listener, and onDispose
    // unregisters it.
    DisposableEffect(callVM) {
        val dm = context.getSystemService(Context.DISPLAY_SERVICE) as DisplayManager
        val listener = object : DisplayManager.DisplayListener {
            override fun onDisplayAdded(displayId: Int) {}
            override fun onDisplayRemoved(displayId: Int) {}
            override fun onDisplayChanged(displayId: Int) {
                viewRef?.let { applyRotation(it, callVM) }
            }
        }
        // A null handler delivers callbacks on the calling thread's looper.
        dm.registerDisplayListener(listener, null)
        onDispose { dm.unregisterDisplayListener(listener) }
    }
}

private fun applyRotation(view: TextureView, callVM: CallViewModel) {
    // Falls back to ROTATION_0 when the view has no display.
    val deviceRotation = view.display?.rotation ?: Surface.ROTATION_0
    val sensorOrientation = callVM.localCameraSensorOrientation
    val frontCamera = callVM.isFrontCamera
    val raw = CameraRotation.rawDegrees(
        sensorOrientation,
        deviceRotation,
        frontCamera,
    )
    val calibration = CameraOrientationCalibration.get(view.context, frontCamera)
    // For example, raw 270 plus calibration 180 gives 450 % 360 = 90 degrees.
    view.rotation = ((raw + calibration) % 360).toFloat()

    // Mirror the front camera preview horizontally.
    view.scaleX = if (frontCamera) -1f else 1f
}
