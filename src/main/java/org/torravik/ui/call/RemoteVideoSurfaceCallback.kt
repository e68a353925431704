/*
 * Links a SurfaceHolder's lifecycle to the CallViewModel. Creation publishes a surface provider
 * and destruction notifies it.
 */
package org.torravik.ui.call

import android.view.SurfaceHolder
import com.torravik.sdk.CallViewModel

internal class RemoteVideoSurfaceCallback(private val callVM: CallViewModel) : SurfaceHolder.Callback {
    /**
     * The lambda reads holder.surface on each call instead of capturing one Surface.
     */
    override fun surfaceCreated(holder: SurfaceHolder) { callVM.remoteVideoSurfaceProvider = { holder.surface } }
    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {}
    override fun surfaceDestroyed(holder: SurfaceHolder) { callVM.onRemoteVideoSurfaceDestroyed() }
}
