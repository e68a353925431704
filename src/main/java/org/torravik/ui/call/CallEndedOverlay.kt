/*
 * Shows a full-screen dimmed overlay after a call ends, with a faded red end-call icon above a
 * message. CallEndedOverlay reads the view model's state, takes the reason only when that state is
 * Ended, and turns it into display text through endMessage.
 */
package org.torravik.ui.call

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.torravik.sdk.CallViewModel

import org.torravik.ui.icons.TorravikIcons

/**
 * Any reason not listed falls through to the generic text; for example "busy" gives "Busy", while
 * "declined" gives "Call ended".
 */
fun endMessage(reason: String): String = when (reason) {
    "busy"                 -> "Busy"
    "answered_elsewhere"  -> "Answered on another device"
    "cancelled_by_caller" -> "Call cancelled"
    else                  -> "Call ended"
}

@Composable
fun CallEndedOverlay(callVM: CallViewModel) {
    // When the state is not Ended, the safe cast yields null and the fallback makes endMessage
    // return the generic "Call ended".
    val reason = (callVM.state as? CallViewModel.CallState.Ended)?.reason ?: ""

    val message = endMessage(reason)

    // The 85% opaque black backdrop covers the whole screen and centers the icon and message.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = 0.85f)),
        contentAlignment = Alignment.Center
    ) {
        Column(
            verticalArrangement = Arrangement.spacedBy(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // A null contentDescription keeps accessibility services from announcing this icon,
            // since the Text below carries the message.
            Icon(
                imageVector = TorravikIcons.CallEnd,
                contentDescription = null,
                modifier = Modifier.size(64.dp),
                tint = Color.Red.copy(alpha = 0.7f)
            )
            Text(
                text = message,
                color = Color.White,
                fontSize = 22.sp,
                fontWeight = FontWeight.SemiBold
            )
        }
    }
}
