package org.torravik

import android.content.Context
import com.torravik.sdk.TorravikClient
import kotlin.jvm.internal.Ref
import org.torravik.data.SessionRefresher
import org.torravik.push.IncomingCallWatchService

/**
 * Body of `TorravikClient#onDisconnect`: handles the loss once per client, stops the dedup persist
 * timer and hands the loss to [onConnectionLost] unless the user is logging out.
 */
internal fun handleClientDisconnect(
    model: TorravikAppViewModel,
    client: TorravikClient,
    lossHandled: Ref.BooleanRef,
    ctx: Context,
    reason: String,
    accessToken: String,
) {
    // A replaced client is ignored, and the shared flag lets only the first loss report per client
    // proceed.
    if (model._client !== client) return
    if (lossHandled.element) return
    lossHandled.element = true
    model.stopDedupPersistTimer(ctx)
    IncomingCallWatchService.setAppConnected(false)
    // While logging out, [onConnectionLost] is skipped.
    if (model.loggingOut) {
        model.connected = false
        return
    }
    // An auth rejection invalidates this access token's session first.
    if (ConnectionPolicy.isAuthRejection(reason)) SessionRefresher.invalidate(accessToken)
    model.onConnectionLost(ctx, reason)
}
