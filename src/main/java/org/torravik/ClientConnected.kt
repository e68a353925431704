/*
 * Handles a successful connection of the model's current client. It ignores callbacks from a
 * replaced client and clears the connecting and error state. It then hands the client to the
 * profile and contacts sync, and starts the persistence and presence timers. Last, it fetches the
 * FCM token asynchronously and registers it with the server.
 */
package org.torravik

import android.content.Context
import com.google.firebase.messaging.FirebaseMessaging
import com.torravik.sdk.TorravikClient
import org.torravik.data.SettingsRepository
import org.torravik.push.IncomingCallWatchService
import org.torravik.push.PushTokenStore

/**
 * Body of `TorravikClient#onConnect`: reset connection state, persist, push timers, and FCM
 * registration bootstrapping.
 */
internal fun handleClientConnected(model: TorravikAppViewModel, client: TorravikClient, ctx: Context) {
    // A callback from a client the model no longer holds is stale and changes nothing.
    if (model._client !== client) return
    model.connected = true
    model.isConnecting = false
    model.connectError = null
    model.log("✓ connected via ${client.activeTransport ?: model.transport}")
    IncomingCallWatchService.setAppConnected(true)
    IncomingCallWatchService.stop(ctx)
    SettingsRepository(ctx).markConnected()
    model.createCallVM(ctx)
    model.profileStore?.attach(client, model.selfId)
    model.contactsSync?.attach(client, model.selfId)
    model.checkPushCallStillRinging(ctx)
    model.removeChatWithSelf()
    model.startDedupPersistTimer(ctx)
    model.startForegroundPresence(ctx)
    // The token arrives later on a listener. On success it is stored locally before registration,
    // and a failure is only logged.
    FirebaseMessaging.getInstance().token
        .addOnSuccessListener { fcmToken ->
            PushTokenStore.set(ctx, fcmToken)
            // Only the token's last six characters reach the log.
            model.log("push: registering device (fcm token ...${fcmToken.takeLast(6)})")
            client.registerPush("android", fcmToken)
        }
        .addOnFailureListener { e ->
            model.log("push: FCM token fetch failed: ${e.message}")
        }
}
