package org.torravik

import android.content.Context

/** Re-runs the push-call handling for the current model. */
internal class CheckPushCallStillRingingAction(
    private val model: TorravikAppViewModel,
    private val ctx: Context,
) {
    suspend operator fun invoke() {
        // Repeats the same handler that runs when a push call is set.
        model.onPushCallSet(ctx)
    }
}
