package org.torravik.ui.call

import android.Manifest.permission.CAMERA
import android.Manifest.permission.RECORD_AUDIO
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import com.torravik.sdk.CallViewModel
import org.torravik.TorravikAppViewModel
import org.torravik.push.PendingPushCall
import org.torravik.util.AppPermissions
import org.torravik.util.IncomingCallNotifier

/**
 * The call host: by the call view model's state, the incoming, outgoing, connecting, active or
 * ended screen; a call pushed before the connection rings through [IncomingCallContent], its
 * answer or decline kept in [PendingPushCall] for the connection to carry out. While minimized it
 * shows only the [MinimizedCallBanner], to be drawn over the app; a tap expands the call again.
 */
@Composable
fun CallScreen(vm: TorravikAppViewModel) {
    val context = LocalContext.current
    val withCallPermissions = rememberCallPermissions()
    val contactPhoto = remember(vm) {
        { peer: String -> vm.contacts.firstOrNull { it.torravikId == peer }?.avatarData }
    }
    val displayNameFor: suspend (String) -> String = remember(vm) {
        { peer -> vm.contacts.firstOrNull { it.torravikId == peer }?.displayName ?: peer }
    }
    val callVM = vm.callVM
    val state = callVM?.state
    when {
        callVM == null || state == null || state is CallViewModel.CallState.Idle -> vm.pushCall?.let { call ->
            val name by produceState(call.callerId, call.callerId) { value = displayNameFor(call.callerId) }
            IncomingCallContent(
                peerId = call.callerId,
                displayName = name,
                kind = call.kind,
                callId = call.callId,
                roomId = call.roomId,
                onAccept = {
                    withCallPermissions(call.kind) {
                        PendingPushCall.set(call.copy(action = PendingPushCall.ACTION_ANSWER))
                    }
                },
                onDecline = {
                    PendingPushCall.set(call.copy(action = PendingPushCall.ACTION_DECLINE))
                    IncomingCallNotifier.dismiss(context.applicationContext)
                    vm.pushCall = null
                },
                profiles = vm.profileStore,
                contactPhoto = contactPhoto(call.callerId),
            )
        }
        callVM.isCallUIMinimized -> MinimizedCallBanner(state.minimizedBannerTitle, callVM::expandCallUI)
        state is CallViewModel.CallState.Incoming -> IncomingCallScreen(
            callVM,
            vm.profileStore,
            contactPhoto,
            displayNameFor,
            onAccept = { withCallPermissions(state.kind) { callVM.answer() } },
            onDecline = callVM::decline,
        )
        state is CallViewModel.CallState.Outgoing ->
            OutgoingCallScreen(callVM, displayNameFor, callVM::cancelOutgoing)
        state is CallViewModel.CallState.Connecting -> ConnectingCallScreen(callVM, displayNameFor)
        state is CallViewModel.CallState.Active -> {
            val name by produceState(state.peerId, state.peerId) { value = displayNameFor(state.peerId) }
            CallActiveScreen(callVM, name)
        }
        state is CallViewModel.CallState.Ended -> CallEndedOverlay(callVM)
    }
}

/**
 * Runs a call action of a kind ("audio" or "video") when its permissions are granted; otherwise
 * asks for the missing ones, and the action waits for the next tap.
 */
@Composable
internal fun rememberCallPermissions(): (String, () -> Unit) -> Unit {
    val context = LocalContext.current
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {}
    return remember(context, launcher) {
        { kind, action ->
            val video = kind == "video"
            if (AppPermissions.callReady(context, video)) action()
            else launcher.launch(listOfNotNull(RECORD_AUDIO, CAMERA.takeIf { video }).toTypedArray())
        }
    }
}
