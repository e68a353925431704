package org.torravik.ui.call

import android.view.SurfaceView
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView
import com.torravik.sdk.CallViewModel

// Renders the remote (peer) video in a SurfaceView. The SDK is handed the Surface
// (setRemoteVideoSurfaceProvider) when it is created and told when it is destroyed.
@Composable
fun RemoteVideoSurface(callVM: CallViewModel, modifier: Modifier = Modifier) {
    // The factory runs once per view, so one callback ties the SDK to this SurfaceView's surface
    // lifecycle.
    AndroidView(
        factory = { ctx ->
            SurfaceView(ctx).also { view ->
                view.holder.addCallback(RemoteVideoSurfaceCallback(callVM))
            }
        },
        modifier = modifier,
    )
}
