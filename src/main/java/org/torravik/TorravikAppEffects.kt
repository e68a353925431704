/*
 * Bridges app state to Android runtime services: permission checks before notifications and calls,
 * plus two lifecycle-driven effects. One effect tells the view model which chat is on screen as
 * the owner resumes and stops. The other reconnects on resume and saves the dedup snapshot on
 * stop. Both register a LifecycleEventObserver inside a DisposableEffect and remove it in
 * onDispose, so each effect keeps one observer per set of keys.
 */
package org.torravik

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Handler
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import org.torravik.data.SettingsRepository
import org.torravik.data.model.Chat

/** Clears the pending push call on the handler's thread, but only if it still has this call id. */
internal fun clearMatchingPushCall(handler: Handler, model: TorravikAppViewModel, callId: String) {
    // The id is compared when the posted block runs, not when it is posted. If pushCall was
    // replaced by call "B" before a clear for call "A" runs, the check fails and "B" stays. A
    // pushCall that is already null also fails the check.
    handler.post { if (model.pushCall?.callId == callId) model.pushCall = null }
}

private fun ensureNotificationPermission(
    context: Context,
    launcher: ManagedActivityResultLauncher<String, Boolean>,
) {
    if (ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) !=
        PackageManager.PERMISSION_GRANTED
    ) {
        launcher.launch(Manifest.permission.POST_NOTIFICATIONS)
    }
}

/**
 * Asks at once for every permission a call needs that is not granted yet (microphone, the camera
 * for video calls, and Bluetooth connect). Returns `true` when all are already granted; otherwise
 * launches the request and returns `false`.
 */
internal fun ensureCallPermissions(
    launcher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    context: Context,
    video: Boolean,
): Boolean {
    // Example: for a video call where only the microphone is granted, needed is [RECORD_AUDIO,
    // CAMERA, BLUETOOTH_CONNECT] and missing is [CAMERA, BLUETOOTH_CONNECT]. One request asks for
    // both, and the function returns false. For an audio call, CAMERA is never checked or
    // requested.
    val needed = buildList {
        add(Manifest.permission.RECORD_AUDIO)
        if (video) add(Manifest.permission.CAMERA)
        add(Manifest.permission.BLUETOOTH_CONNECT)
    }
    val missing = needed.filter {
        ContextCompat.checkSelfPermission(context, it) != PackageManager.PERMISSION_GRANTED
    }
    if (missing.isEmpty()) return true
    launcher.launch(missing.toTypedArray())
    return false
}

/**
 * The effect is keyed on the id and peer id, not the Chat object. A changed copy of the same chat,
 * for instance with a new unread count, therefore neither disposes nor reruns it. A null chat
 * still runs the effect: it sets visibleChatId to null and skips every per-chat call.
 */
@Composable
internal fun observeVisibleChat(
    model: TorravikAppViewModel,
    lifecycleOwner: LifecycleOwner,
    visibleChat: Chat?,
) {
    val visibleChatId = visibleChat?.id
    val visibleChatPeerId = visibleChat?.peerTorravikId
    // A key change disposes the old effect first, so the old peer goes off screen before the new
    // one comes on.
    DisposableEffect(visibleChatId, visibleChatPeerId, lifecycleOwner) {
        // Mark the shown chat as visible and read, and report its peer as on screen.
        model.visibleChatId = visibleChatId
        visibleChatId?.let(model::markChatRead)
        visibleChatPeerId?.let(model::chatOnScreen)

        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                visibleChatId?.let(model::markChatRead)
                visibleChatPeerId?.let(model::chatOnScreen)
            } else if (event == Lifecycle.Event.ON_STOP) {
                // Only ON_STOP reports the peer off screen; a paused but visible screen keeps it
                // on.
                visibleChatPeerId?.let(model::chatOffScreen)
            }
        }
        // If the owner is already resumed, this replays ON_RESUME and repeats the read and
        // on-screen calls above.
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(observer)
            // Clear only if it still names this chat, so a chat set by a newer effect is not
            // wiped.
            if (model.visibleChatId == visibleChatId) model.visibleChatId = null
            visibleChatPeerId?.let(model::chatOffScreen)
        }
    }
}

/**
 * Connection/dedup lifecycle, tied to the owner's lifecycle: attempts a silent reconnect when
 * resumed and persists the dedup snapshot when stopped.
 */
@Composable
internal fun observeConnectionEvents(
    owner: LifecycleOwner,
    context: Context,
    model: TorravikAppViewModel,
) {
    // Keyed only on owner, so context and model are the ones captured when the effect first ran
    // for this owner. Settings are loaded again on every resume, so a changed autoConnect takes
    // effect at the next ON_RESUME.
    DisposableEffect(owner) {
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_RESUME -> {
                    // Reconnect if not connected and auto-connect is enabled.
                    val settings = SettingsRepository(context).loadSettings()
                    if (!model.connected && settings.autoConnect) model.attemptSilentReconnect(context)
                }
                // Saved at ON_STOP because the process may be killed afterwards without further
                // callbacks.
                Lifecycle.Event.ON_STOP -> model.persistDedupSnapshotNow(context)
                else -> Unit
            }
        }
        // Adding the observer while the owner is already resumed delivers ON_RESUME at once, so
        // the reconnect check also runs on first composition.
        owner.lifecycle.addObserver(observer)
        onDispose { owner.lifecycle.removeObserver(observer) }
    }
}
