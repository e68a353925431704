/*
 * Draws the in-call control bar: a faint divider above a centered row of five controls for
 * minimize, mic, speaker, camera and hang-up. Every control except hang-up reads its state from
 * the CallViewModel while composing and sends taps back to it; hang-up calls the caller's onHangUp
 * lambda instead. The panel holds no state of its own, so the icon, tint and label shown come from
 * the view model's values at the last composition. PanelButton wraps the mic, speaker, camera and
 * hang-up controls in a tagged, clickable box with an unbounded ripple.
 */
package org.torravik.ui.call

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ripple
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

import com.torravik.sdk.CallViewModel

import org.torravik.ui.icons.TorravikIcons

@Composable
fun CallControlPanel(
    callVM: CallViewModel,
    onHangUp: () -> Unit,
    hasVideo: Boolean = false,
    modifier: Modifier = Modifier
) {
    // speakerMode is read through the runtime getValue delegate, so a change to it recomposes the
    // panel; the other two values are read directly at composition time.
    val speakerMode by callVM.speakerMode
    val localVideoMode = callVM.localVideoMode
    // The mute click lambda captures this value and sends its negation, so one tap flips the state
    // seen at the last composition.
    val micMuted = callVM.isMicMuted

    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        HorizontalDivider(color = Color.White.copy(alpha = 0.2f))

        // spacedBy with CenterHorizontally puts 28 dp between the buttons and centers the group,
        // so extra width goes to both edges rather than between the buttons.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp),
            horizontalArrangement = Arrangement.spacedBy(28.dp, Alignment.CenterHorizontally),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Minimize
            MinimizeCallButton(onClick = { callVM.minimizeCallUI() }, size = 44)

            // Microphone mute
            PanelButton(
                onClick = { callVM.setMuted(!micMuted) },
                tag = "call.controls.mute"
            ) {
                Icon(
                    imageVector = if (micMuted) TorravikIcons.MicOff else TorravikIcons.Mic,
                    contentDescription = if (micMuted) "Unmute" else "Mute",
                    modifier = Modifier.size(26.dp),
                    tint = if (micMuted) Color.Red else Color.White
                )
            }

            // Speaker (audio) three state
            PanelButton(
                onClick = { callVM.cycleSpeakerMode() },
                tag = "call.controls.speaker"
            ) {
                Icon(
                    imageVector = when (speakerMode) {
                        // This when has no else, so it must cover every SpeakerMode value; a new
                        // value will not compile here or in the tint below until it is handled.
                        CallViewModel.SpeakerMode.QUIET -> TorravikIcons.VolumeMute
                        CallViewModel.SpeakerMode.LOUD -> TorravikIcons.VolumeUp
                        CallViewModel.SpeakerMode.MUTED -> TorravikIcons.VolumeOff
                    },
                    contentDescription = "Speaker",
                    modifier = Modifier.size(26.dp),
                    tint = when (speakerMode) {
                        // QUIET is shown as white at 60% alpha, LOUD as full white and MUTED as
                        // red.
                        CallViewModel.SpeakerMode.QUIET -> Color.White.copy(0.6f)
                        CallViewModel.SpeakerMode.LOUD -> Color.White
                        CallViewModel.SpeakerMode.MUTED -> Color.Red
                    }
                )
            }

            // Local video three state
            PanelButton(
                onClick = { callVM.cycleLocalVideo() },
                tag = "call.controls.camera",
                enabled = hasVideo
            ) {
                Icon(
                    imageVector = when (localVideoMode) {
                        CallViewModel.LocalVideoMode.Front -> TorravikIcons.CameraAlt
                        CallViewModel.LocalVideoMode.Back -> TorravikIcons.Videocam
                        CallViewModel.LocalVideoMode.Off -> TorravikIcons.VideocamOff
                    },
                    contentDescription = when (localVideoMode) {
                        // Each label names the current camera and what the next tap should bring:
                        // front, then back, then off, then front again.
                        CallViewModel.LocalVideoMode.Front -> "Front camera, tap for back"
                        CallViewModel.LocalVideoMode.Back -> "Back camera, tap to turn off"
                        CallViewModel.LocalVideoMode.Off -> "Camera off, tap for front"
                    },
                    modifier = Modifier.size(26.dp),
                    tint = when {
                        // The disabled check comes first, so without video the icon is faded to
                        // 30% white whatever the mode; else covers Off and shows red.
                        !hasVideo -> Color.White.copy(alpha = 0.3f)
                        localVideoMode == CallViewModel.LocalVideoMode.Front -> Color.White
                        localVideoMode == CallViewModel.LocalVideoMode.Back -> Color.Yellow
                        else -> Color.Red
                    }
                )
            }

            // Hang up
            PanelButton(
                onClick = onHangUp,
                tag = "call.controls.hangup",
            ) {
                HangUpIcon()
            }
        }
    }
}

@Composable
private fun PanelButton(
    onClick: () -> Unit,
    tag: String,
    enabled: Boolean = true,
    content: @Composable () -> Unit
) {
    // Remembering the source keeps one interaction source across recompositions, so a press in
    // progress keeps its ripple.
    val source = remember { MutableInteractionSource() }
    // The Box has no size of its own, so the touch area matches the content, here a 26 dp icon,
    // while the unbounded 24 dp-radius ripple draws beyond it. When enabled is false, taps are
    // ignored but nothing is dimmed, so callers must grey out the content themselves, as the
    // camera tint does.
    Box(
        modifier = Modifier
            .testTag(tag)
            .clickable(
                interactionSource = source,
                indication = ripple(bounded = false, radius = 24.dp),
                enabled = enabled,
                onClick = onClick
            ),
        contentAlignment = Alignment.Center
    ) {
        content()
    }
}

@Composable
fun MinimizeCallButton(
    onClick: () -> Unit,
    size: Int,
    modifier: Modifier = Modifier
) {
    // size is taken in dp, so the 44 passed above gives a 44 dp circle. Clipping comes before
    // background, which keeps the 20% white fill round. This button gets no test tag, unlike the
    // PanelButton controls.
    IconButton(
        onClick = onClick,
        modifier = modifier
            .size(size.dp)
            .clip(CircleShape)
            .background(Color.White.copy(alpha = 0.2f))
    ) {
        MinimizeIcon()
    }
}
