/*
 * Shows the full-screen incoming-call overlay. IncomingCallScreen watches the view model's call
 * state and copies the fields of an Incoming state into remembered Compose state. It then resolves
 * the caller's display name in the background. It passes those plain values to
 * IncomingCallContent, which builds the layout from its parameters alone: avatar, name, call type,
 * optional ids and the decline/accept buttons. The name is written last, so until it resolves the
 * peer id is shown in its place.
 */
package org.torravik.ui.call

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.torravik.sdk.CallViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.torravik.profile.ProfileStore
import org.torravik.ui.components.PeerAvatar
import org.torravik.ui.icons.TorravikIcons

/**
 * Full-screen overlay shown when [CallViewModel.state] is
 * [CallViewModel.CallState.Incoming].
 */
@Composable
fun IncomingCallScreen(
    callVM: CallViewModel,
    profiles: ProfileStore? = null,
    contactPhoto: (String) -> ByteArray? = { null },
    displayNameFor: suspend (String) -> String = { it },
    onAccept: () -> Unit,
    onDecline: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val state = callVM.state
    // These start empty and keep their last values when the state stops being Incoming, so the
    // overlay goes on showing the previous caller instead of blanking.
    var peerId by remember { mutableStateOf("") }
    var displayName by remember { mutableStateOf("") }
    var kind by remember { mutableStateOf("audio") }
    var callId by remember { mutableStateOf("") }
    var roomId by remember { mutableStateOf("") }

    // The effect restarts whenever the state object changes. Restarting cancels any pending name
    // lookup, so a slow lookup for an earlier caller cannot overwrite the new caller's name.
    LaunchedEffect(state) {
        // Any non-Incoming state ends the effect without touching the remembered fields.
        val incoming = callVM.state as? CallViewModel.CallState.Incoming ?: return@LaunchedEffect
        peerId = incoming.peerId
        kind = incoming.kind
        callId = incoming.callId
        roomId = incoming.roomId
        // Resolve the display name on the IO dispatcher.
        displayName = withContext(Dispatchers.IO) {
            displayNameFor(incoming.peerId)
        }
    }

    // contactPhoto is called on every recomposition with the current peerId, including "" before
    // the first Incoming state arrives.
    IncomingCallContent(
        peerId = peerId,
        displayName = displayName,
        kind = kind,
        callId = callId,
        roomId = roomId,
        onAccept = onAccept,
        onDecline = onDecline,
        modifier = modifier,
        profiles = profiles,
        contactPhoto = contactPhoto(peerId),
    )
}

/**
 * Holds no state of its own; everything shown comes from the arguments, and the buttons only
 * forward to the given callbacks.
 */
@Composable
internal fun IncomingCallContent(
    peerId: String,
    displayName: String,
    kind: String,
    callId: String,
    roomId: String,
    onAccept: () -> Unit,
    onDecline: () -> Unit,
    modifier: Modifier = Modifier,
    profiles: ProfileStore? = null,
    contactPhoto: ByteArray? = null,
) {
    // With an Unspecified center the gradient is centred on the box; the radius of 900 is in
    // pixels, not dp.
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(
                Brush.radialGradient(
                    colors = listOf(
                        Color.Black.copy(alpha = 0.95f),
                        Color.Black,
                    ),
                    center = Offset.Unspecified,
                    radius = 900f,
                ),
            )
            .testTag("call.incoming.overlay"),
        contentAlignment = Alignment.Center,
    ) {
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Falls back to the peer id when the name is blank. For example, displayName "alice"
            // gives "A", and a blank name with peerId "x9" gives "X". If both are empty, the
            // initial is empty.
            val initial = (if (displayName.isBlank()) peerId else displayName)
                .take(1)
                .uppercase()
            PeerAvatar(
                torravikId = peerId,
                store = profiles,
                initial = initial,
                tint = Color(0xFF2196F3),
                photo = contactPhoto,
                size = 120.dp,
                fontSize = 48.sp,
                tintAlpha = 0.3f,
            )

            Spacer(Modifier.height(24.dp))
            Text(
                text = if (displayName.isBlank()) peerId else displayName,
                color = Color.White,
                fontSize = 24.sp,
                fontWeight = FontWeight.SemiBold,
            )

            Spacer(Modifier.height(4.dp))
            // Only the exact string "video" counts as video; "audio" or any other value reads
            // "Voice call".
            Text(
                text = if (kind == "video") "Video call" else "Voice call",
                color = Color.Gray,
                fontSize = 14.sp,
            )
            // The call id line is left out entirely while callId is empty, so the layout shifts
            // up.
            if (callId.isNotEmpty()) {
                Text(
                    text = "Call ID: $callId",
                    color = Color.Gray.copy(alpha = 0.5f),
                    fontSize = 11.sp,
                )
            }

            Spacer(Modifier.height(56.dp))

            // Decline sits on the left and Accept on the right, 48dp apart; the test tags let UI
            // tests find each button.
            Row(
                horizontalArrangement = Arrangement.spacedBy(48.dp),
                verticalAlignment = Alignment.Top,
            ) {
                CircularCallButton(
                    icon = TorravikIcons.CallEnd,
                    label = "Decline",
                    color = Color.Red,
                    onClick = onDecline,
                    testTag = "call.incoming.decline",
                )
                CircularCallButton(
                    icon = TorravikIcons.Call,
                    label = "Accept",
                    color = Color.Green,
                    onClick = onAccept,
                    testTag = "call.incoming.accept",
                )
            }

            Spacer(Modifier.height(40.dp))
            // The faint room line appears only when a room id was supplied with the incoming
            // state.
            if (roomId.isNotEmpty()) {
                Text(
                    text = "Room: $roomId",
                    color = Color.Gray.copy(alpha = 0.3f),
                    fontSize = 11.sp,
                )
            }
        }
    }
}
