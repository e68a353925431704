package org.torravik.ui.call

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import com.torravik.sdk.CallViewModel
import org.torravik.TorravikAppViewModel

/**
 * The call host: by the call view model's state, the outgoing, connecting, active or ended screen
 * (the app's shell shows a ringing call itself). While minimized it shows only the
 * [MinimizedCallBanner], to be drawn over the app; a tap expands the call again.
 */
@Composable
fun CallScreen(vm: TorravikAppViewModel) {
    val displayNameFor: suspend (String) -> String = remember(vm) {
        { peer -> vm.contacts.firstOrNull { it.torravikId == peer }?.displayName ?: peer }
    }
    val callVM = vm.callVM
    val state = callVM?.state
    when {
        callVM == null || state == null || state is CallViewModel.CallState.Idle -> Unit
        callVM.isCallUIMinimized -> MinimizedCallBanner(state.minimizedBannerTitle, callVM::expandCallUI)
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
