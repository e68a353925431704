/*
 * Renders the in-call screen for a CallViewModel on a black full-screen box. Video mode is on only
 * while the state is Active with hasVideo. In video mode it aspect-fits the remote video and, when
 * the local camera is on, overlays a draggable local preview. Otherwise it shows a centred icon
 * and name. A top overlay shows the name, status, a running timer and a silent-microphone banner,
 * and a bottom panel holds the controls, whose hang-up calls callVM.hangUp(). The preview position
 * is kept as fractions of the container and clamped to margins on every composition.
 */
package org.torravik.ui.call

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.shape.RoundedCornerShape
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
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.torravik.sdk.CallViewModel

import kotlin.math.roundToInt

import kotlinx.coroutines.delay

import org.torravik.ui.IosColors
import org.torravik.ui.icons.TorravikIcons

/**
 * Active call screen.
 */
@Composable
fun CallActiveScreen(
    callVM: CallViewModel,
    displayName: String = "Unknown",
    modifier: Modifier = Modifier,
) {
    // Remembered outside the effect, so a change of call state that restarts the effect keeps the
    // count rather than resetting it.
    var elapsedSeconds by remember { mutableStateOf(0) }

    // Any state that is not Active, including null, falls back to voice layout.
    val hasVideo = (callVM.state as? CallViewModel.CallState.Active)?.hasVideo ?: false

    // Keyed on the state value, so each new state cancels the loop and starts a fresh one; a
    // non-Active state ends it before the first tick. The timer counts completed one-second
    // delays, not clock time.
    LaunchedEffect(callVM.state) {
        while (callVM.state is CallViewModel.CallState.Active) {
            delay(1000)
            elapsedSeconds++
        }
    }

    val pipWidth = 120.dp
    val pipHeight = 160.dp
    // Stored as fractions of the container so the preview keeps its relative spot when the
    // container resizes; 0.85 of a 1080 px width puts the centre near 918 px.
    var pipFractionX by remember { mutableStateOf(0.85f) } // right side
    var pipFractionY by remember { mutableStateOf(0.12f) } // top area

    BoxWithConstraints(
        modifier = modifier
            .fillMaxSize()
            .background(Color.Black)
            .clipToBounds()
            .testTag(if (hasVideo) "call.active.view.video" else "call.active.view.voice"),
    ) {
        // ---- Background: remote stream, aspect-fit ----
        if (!hasVideo) {
            Column(
                modifier = Modifier.align(Alignment.Center),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Icon(
                    TorravikIcons.Person, null,
                    tint = IosColors.blue.copy(alpha = 0.4f),
                    modifier = Modifier.size(80.dp),
                )
                Text(
                    displayName,
                    fontSize = 20.sp,
                    color = Color.White,
                    fontWeight = FontWeight.SemiBold,
                )
            }
        }

        if (hasVideo) {
            val cw = maxWidth
            val ch = maxHeight
            val remoteSize = callVM.remoteVideoSize.value
            // Null or non-positive dimensions fall back to filling the whole box, which also
            // avoids dividing by zero. Example: 1280x720 video (aspect about 1.78) in a 400x800 dp
            // box (aspect 0.5) fills the width at 400 dp, giving about 225 dp of height.
            val base = if (remoteSize != null && remoteSize.first > 0 && remoteSize.second > 0) {
                // Dividing Dp by Dp yields a plain Float ratio.
                val containerAspect = cw / ch
                val videoAspect = remoteSize.first.toFloat() / remoteSize.second.toFloat()
                if (videoFillsWidth(videoAspect, containerAspect)) {
                    // Video is wider → fit by width (letterbox top/bottom)
                    Modifier
                        .fillMaxWidth()
                        .aspectRatio(videoAspect)
                        .align(Alignment.Center)
                } else {
                    // Video is taller → fit by height (letterbox left/right)
                    Modifier
                        .fillMaxHeight()
                        .aspectRatio(videoAspect, matchHeightConstraintsFirst = true)
                        .align(Alignment.Center)
                }
            } else Modifier.fillMaxSize()
            RemoteVideoSurface(callVM, base)
        }

        // ---- Local PiP: draggable, only when camera is on ----
        if (hasVideo && callVM.hasLocalVideo) {
            // All geometry is converted to pixels because the offset and drag deltas below are in
            // pixels.
            val parentW = with(LocalDensity.current) { this@BoxWithConstraints.maxWidth.toPx() }
            val parentH = with(LocalDensity.current) { this@BoxWithConstraints.maxHeight.toPx() }
            val pipWpx = with(LocalDensity.current) { pipWidth.toPx() }
            val pipHpx = with(LocalDensity.current) { pipHeight.toPx() }
            val margin = with(LocalDensity.current) { 16.dp.toPx() }
            // The 40 dp top inset is the same as the top overlay's padding, and the 120 dp bottom
            // inset leaves room above the controls area.
            val topInset = with(LocalDensity.current) { 40.dp.toPx() }
            val bottomInset = with(LocalDensity.current) { 120.dp.toPx() }
            val statusBarInset = WindowInsets.statusBars.getTop(LocalDensity.current).toFloat()

            // These bound the preview's centre, not its corner, so half the preview size is added
            // to each margin.
            val minX = margin + pipWpx / 2f
            val maxX = parentW - margin - pipWpx / 2f
            val minY = topInset + pipHpx / 2f + statusBarInset
            val maxY = parentH - bottomInset - pipHpx / 2f

            // coerceAtLeast keeps the range non-empty when the container is too small for the
            // margins, since coerceIn throws on an inverted range. Example at density 2 with width
            // 1080 px: minX = 32 + 120 = 152, maxX = 1080 - 32 - 120 = 928, and 0.85 × 1080 = 918
            // stays as is.
            val centerX = (pipFractionX * parentW).coerceIn(minX, maxX.coerceAtLeast(minX))
            val centerY = (pipFractionY * parentH).coerceIn(minY, maxY.coerceAtLeast(minY))

            // Converts the clamped centre to the top-left offset; continuing the example, 918 -
            // 120 gives 798 px.
            val offsetX = (centerX - pipWpx / 2f).roundToInt()
            val offsetY = (centerY - pipHpx / 2f).roundToInt()

            var isDragging by remember { mutableStateOf(false) }
            val haptic = LocalHapticFeedback.current

            // Enlarges the preview by 8% over 120 ms while a drag is active and shrinks it back
            // when the drag ends or is cancelled.
            val dragScale by animateFloatAsState(
                targetValue = if (isDragging) 1.08f else 1f,
                animationSpec = tween(120),
                label = "pipDragScale",
            )
            val dragShadow = if (isDragging) 16.dp else 4.dp

            LocalPreviewSurface(
                callVM = callVM,
                modifier = Modifier
                    .size(pipWidth, pipHeight)
                    .offset { IntOffset(offsetX, offsetY) }
                    .graphicsLayer(
                        scaleX = dragScale,
                        scaleY = dragScale,
                    )
                    .shadow(dragShadow, RoundedCornerShape(12.dp))
                    .clip(RoundedCornerShape(12.dp))
                    .pointerInput(parentW, parentH) {
                        // The detector is keyed on the parent size, so it restarts with current
                        // dimensions after a resize. Each delta is turned into a fraction of the
                        // parent size and clamped only to 0..1, not to the margin bounds. A
                        // fraction past the bounds keeps the preview at the edge until a reverse
                        // drag brings it back inside.
                        detectDragGestures(
                            onDragStart = {
                                isDragging = true
                                haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                            },
                            onDragEnd = {
                                isDragging = false
                            },
                            onDragCancel = {
                                isDragging = false
                            },
                            onDrag = { change, dragAmount ->
                                change.consume()
                                // Moving up decreases fractionY (0=top, 1=bottom)
                                pipFractionX = (pipFractionX + dragAmount.x / parentW).coerceIn(0f, 1f)
                                pipFractionY = (pipFractionY + dragAmount.y / parentH).coerceIn(0f, 1f)
                            },
                        )
                    },
            )
        }

        // ---- Top overlay: name / status / timer ----
        Column(
            modifier = Modifier
                .align(Alignment.TopCenter)
                .statusBarsPadding()
                .padding(top = 40.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                text = displayName,
                fontSize = 22.sp,
                color = Color.White,
                fontWeight = FontWeight.SemiBold,
                style = TextStyle(
                    shadow = Shadow(color = Color.Black.copy(alpha = 0.5f), offset = Offset(0f, 2f), blurRadius = 4f),
                ),
            )
            // The label and the test tag both follow hasVideo, so tests can tell voice from video
            // layout.
            val statusLabel = if (hasVideo) "Video call in progress" else "Voice call in progress"
            val statusTag = if (hasVideo) "call.active.status.video" else "call.active.status.voice"
            Text(
                statusLabel,
                fontSize = 15.sp,
                color = IosColors.green.copy(alpha = 0.8f),
                modifier = Modifier.testTag(statusTag),
            )
            // Recomposes each second as the effect above increments elapsedSeconds.
            Text(
                formatTime(elapsedSeconds),
                fontSize = 22.sp,
                color = IosColors.gray.copy(alpha = 0.6f),
                fontWeight = FontWeight.Medium,
            )
            // The pill-shaped banner appears only while the view model reports the microphone as
            // silent.
            if (callVM.microphoneSeemsSilent.value) {
                Row(
                    modifier = Modifier
                        .clip(RoundedCornerShape(50))
                        .background(Color(0xD9FF9500))
                        .padding(horizontal = 12.dp, vertical = 6.dp)
                        .testTag("call.active.microphoneSilentBanner"),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(
                        TorravikIcons.MicOff, null,
                        tint = Color.White,
                        modifier = Modifier.size(16.dp),
                    )
                    Spacer(Modifier.width(6.dp))
                    Text(
                        "Microphone isn't sending audio",
                        fontSize = 13.sp,
                        color = Color.White,
                        fontWeight = FontWeight.SemiBold,
                    )
                }
            }
        }

        // ---- Bottom controls ----
        Box(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .background(Color.Black.copy(alpha = 0.6f))
                .navigationBarsPadding()
                .padding(bottom = 16.dp),
        ) {
            // hasVideo is passed through so the panel can adapt to the call type.
            CallControlPanel(
                callVM = callVM,
                onHangUp = { callVM.hangUp() },
                hasVideo = hasVideo,
                modifier = Modifier.fillMaxWidth(),
            )
        }
    }
}

/**
 * True when the video is wider than the container, so it is fitted by width. Equal aspects go to
 * the height branch, which gives the same size. Example: 16:9 video (1.78) in a 0.5 portrait box
 * returns true.
 */
fun videoFillsWidth(videoAspect: Float, containerAspect: Float): Boolean =
    videoAspect > containerAspect

/**
 * Minutes are not wrapped into hours: 3725 seconds gives 62:05, and %02d pads only up to two
 * digits.
 */
private fun formatTime(seconds: Int): String {
    val m = seconds / 60
    val s = seconds % 60
    return "%02d:%02d".format(m, s)
}
