/*
 * Renders the full-screen connecting view for an outgoing or pending call, with a pulsing
 * indicator, the peer's name and a cancel button. The peer name comes from the view model's
 * Connecting state and is resolved asynchronously through the supplied lookup. Minimize and Cancel
 * only forward to the view model, which owns the call state.
 */
package org.torravik.ui.call

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.torravik.sdk.CallViewModel

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.torravik.ui.IosColors
import org.torravik.ui.icons.TorravikIcons

/**
 * Connecting screen: shown while the call is in the connecting state.
 *
 * Offers minimizing the call UI and cancelling (hanging up) the call.
 */
@Composable
fun ConnectingCallScreen(
    callVM: CallViewModel,
    displayNameFor: suspend (peerId: String) -> String = { it },
    modifier: Modifier = Modifier,
) {
    // Shows the raw peer id until the display name has been resolved
    var displayName by remember { mutableStateOf("") }
    // The effect restarts whenever callVM.state changes, cancelling any lookup still running for
    // the previous state. For any state other than Connecting it does nothing, so the last name
    // stays on screen.
    LaunchedEffect(callVM.state) {
        (callVM.state as? CallViewModel.CallState.Connecting)?.let {
            displayName = it.peerId
            // The lookup runs on the IO dispatcher so a slow name resolution does not block the UI
            // thread. With the default lambda, the peer id is returned unchanged.
            displayName = withContext(Dispatchers.IO) { displayNameFor(it.peerId) }
        }
    }

    // The test tags on the overlay and the cancel button let UI tests find these elements.
    CallScreenBackground(modifier = modifier.testTag("call.connecting.overlay")) {
        Column(
            verticalArrangement = Arrangement.spacedBy(32.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            modifier = Modifier.fillMaxSize().systemBarsPadding(),
        ) {
            // Minimizing only hides the call UI. The call keeps connecting.
            MinimizeRow(onMinimize = { callVM.minimizeCallUI() })
            CallIndicator(ring = true)
            Column(
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text("Connecting…", color = Color.White, fontSize = 22.sp, fontWeight = FontWeight.SemiBold)
                Text(
                    displayName,
                    color = Color.Gray.copy(alpha = 0.9f),
                    fontSize = 20.sp,
                )
            }
            // The weighted spacer takes the remaining height, pushing the cancel button to the
            // bottom of the screen.
            Spacer(Modifier.weight(1f))
            // Cancelling goes through hangUp, the same path used to end a call.
            CircularCallButton(
                icon = TorravikIcons.CallEnd,
                label = "Cancel",
                color = IosColors.red,
                onClick = { callVM.hangUp() },
                testTag = "call.connecting.cancel",
            )
        }
    }
}
