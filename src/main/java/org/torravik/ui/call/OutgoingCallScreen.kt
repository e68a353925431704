/*
 * Renders the outgoing-call screen from a CallViewModel's state, with the callee's name, the call
 * kind and a cancel button over a dark background. OutgoingCallScreen copies the fields of an
 * Outgoing state into local Compose state whenever callVM.state changes. It then resolves a
 * display name off the main thread. CallScreenBackground, MinimizeRow and CallIndicator build the
 * layout around that text: the full-screen backdrop, the top-right minimize control and the
 * stacked circular phone badge.
 */
package org.torravik.ui.call

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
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
 * Cancelling is left to the caller through onCancel, while minimizing goes straight to callVM. By
 * default, displayNameFor returns the peer id unchanged.
 */
@Composable
fun OutgoingCallScreen(
    callVM: CallViewModel,
    displayNameFor: suspend (String) -> String = { it },
    onCancel: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // These hold the last Outgoing values seen. Because kind starts as "audio", the screen reads
    // "Voice call" before any state arrives.
    var peerId by remember { mutableStateOf("") }
    var displayName by remember { mutableStateOf("") }
    var kind by remember { mutableStateOf("audio") }
    var roomId by remember { mutableStateOf("") }

    val state = callVM.state
    // The effect restarts for each new state object, which cancels any name lookup still in
    // flight. A state that is not Outgoing returns early, so the previously shown values stay on
    // screen.
    LaunchedEffect(state) {
        val current = callVM.state as? CallViewModel.CallState.Outgoing ?: return@LaunchedEffect
        peerId = current.peerId
        kind = current.kind
        roomId = current.roomId
        // The lookup runs on Dispatchers.IO so a slow or blocking resolver does not stall the UI
        // thread. If the effect is cancelled first, the assignment never happens, and the name
        // line keeps falling back to peerId.
        displayName = withContext(Dispatchers.IO) { displayNameFor(current.peerId) }
    }

    CallScreenBackground(modifier.testTag("call.outgoing.overlay")) {
        Column(
            Modifier
                .fillMaxSize()
                .systemBarsPadding(),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(40.dp),
        ) {
            MinimizeRow(onMinimize = { callVM.minimizeCallUI() })

            CallIndicator(ring = false)

            Column(
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Text("Calling…", color = Color.White, fontSize = 22.sp, fontWeight = FontWeight.SemiBold)
                // Fall back to the raw peer id until a display name has been resolved
                Text(
                    displayName.ifBlank { peerId },
                    color = Color.Gray.copy(alpha = 0.9f),
                    fontSize = 20.sp,
                    fontWeight = FontWeight.Medium,
                )
                // Only the exact string "video" gives "Video call"; "audio" or any other value
                // shows "Voice call".
                Text(
                    if (kind == "video") "Video call" else "Voice call",
                    color = Color.Gray,
                    fontSize = 15.sp,
                )
            }

            // The weighted spacer takes up all leftover height, which pushes the cancel button and
            // room line to the bottom of the column.
            Spacer(Modifier.weight(1f))

            CircularCallButton(
                icon = TorravikIcons.CallEnd,
                label = "Cancel",
                color = IosColors.red,
                onClick = onCancel,
                testTag = "call.outgoing.cancel",
            )
            // The room line appears only after an Outgoing state has supplied a non-empty roomId.
            if (roomId.isNotEmpty()) {
                Text(
                    "Room: $roomId",
                    color = Color.Gray.copy(alpha = 0.3f),
                    fontSize = 11.sp,
                )
            }
        }
    }
}

@Composable
fun CallScreenBackground(
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) {
    // An unspecified center places the gradient at the middle of the box. Its 1800-pixel radius
    // fades from 95% black to solid black.
    Box(
        modifier
            .fillMaxSize()
            .background(
                Brush.radialGradient(
                    listOf(Color.Black.copy(alpha = 0.95f), Color.Black),
                    center = Offset.Unspecified,
                    radius = 1800f,
                )
            )
    ) {
        content()
    }
}

@Composable
fun MinimizeRow(onMinimize: () -> Unit) {
    Row(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp),
        horizontalArrangement = Arrangement.End,
    ) {
        MinimizeCallButton(onMinimize, 36)
    }
}

@Composable
fun CallIndicator(ring: Boolean) {
    val blue = IosColors.blue
    // The children stack centered in this Box: the 140dp halo first, then the 100dp ring or disc,
    // with the 36dp phone icon drawn on top.
    Box(Modifier.padding(16.dp), contentAlignment = Alignment.Center) {
        Box(
            Modifier
                .size(140.dp)
                .clip(CircleShape)
                .background(blue.copy(alpha = 0.2f))
        )
        // When ring is true, only a 3dp outline is stroked, so the halo shows through its middle.
        // When it is false, a filled translucent disc is drawn instead, which is what the outgoing
        // screen requests.
        if (ring) {
            Canvas(Modifier.size(100.dp)) {
                drawCircle(
                    color = blue.copy(alpha = 0.5f),
                    style = Stroke(width = 3.dp.toPx()),
                )
            }
        } else {
            Box(
                Modifier
                    .size(100.dp)
                    .clip(CircleShape)
                    .background(blue.copy(alpha = 0.3f))
            )
        }
        Icon(
            TorravikIcons.Phone,
            contentDescription = null,
            modifier = Modifier.size(36.dp),
            tint = blue,
        )
    }
}
