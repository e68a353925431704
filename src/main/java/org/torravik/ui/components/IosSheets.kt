package org.torravik.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.draggable
import androidx.compose.foundation.gestures.rememberDraggableState
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import kotlin.math.roundToInt
import org.torravik.ui.IosColors

/** Background of grouped page sheets (systemGroupedBackground, elevated in dark mode). */
val IosSheetBackground: Color @Composable get() = Color(if (isSystemInDarkTheme()) 0xFF1C1C1E else 0xFFF2F2F7)

/** Background of plain page sheets (systemBackground, elevated in dark mode). */
val iosPlainSheetBackground: Color @Composable get() = Color(if (isSystemInDarkTheme()) 0xFF1C1C1E else 0xFFFFFFFF)

/** Cell background of grouped sections inside a sheet. */
val iosSheetCell: Color @Composable get() = Color(if (isSystemInDarkTheme()) 0xFF2C2C2E else 0xFFFFFFFF)

/** A downward fling faster than this (dp per second) on the sheet's header dismisses it. */
private val DismissFlingSpeed = 1000.dp

/**
 * iOS page sheet: a modal card with rounded top corners over the dimmed screen, [header] on top
 * and [content] filling the rest. Dragging the header pulls the sheet down; on release
 * [IosPageSheetFlingRelease] dismisses it or lets it spring back.
 */
@Composable
fun IosPageSheet(
    onDismiss: () -> Unit,
    containerColor: Color = IosSheetBackground,
    header: @Composable () -> Unit = {},
    content: @Composable () -> Unit,
) {
    val scope = rememberCoroutineScope()
    val drag = remember { mutableFloatStateOf(0f) }
    val sheetHeight = remember { mutableFloatStateOf(0f) }
    val flingVelocity = with(LocalDensity.current) { DismissFlingSpeed.toPx() }
    val dismiss by rememberUpdatedState(onDismiss)
    val release = remember(scope, flingVelocity) {
        IosPageSheetFlingRelease(flingVelocity, { dismiss() }, scope, drag, sheetHeight)
    }
    val dragState = rememberDraggableState { delta ->
        drag.floatValue = (drag.floatValue + delta).coerceAtLeast(0f)
    }
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .statusBarsPadding()
                .padding(top = 10.dp)
                .offset { IntOffset(0, drag.floatValue.roundToInt()) }
                .onSizeChanged { sheetHeight.floatValue = it.height.toFloat() }
                .clip(RoundedCornerShape(topStart = 10.dp, topEnd = 10.dp))
                .background(containerColor)
                .navigationBarsPadding(),
        ) {
            Column(
                Modifier.draggable(
                    dragState,
                    Orientation.Vertical,
                    onDragStopped = { velocity -> release(velocity) },
                ),
            ) { header() }
            Box(Modifier.weight(1f)) { content() }
        }
    }
}

/**
 * Sheet title bar: "Cancel" ([onBack]) at the start, [title] centred, and the [trailingText]
 * action at the end, greyed out unless [trailingEnabled] and left out with [hideAction].
 */
@Composable
fun IosSheetHeader(
    title: String,
    onBack: () -> Unit,
    trailingText: String,
    trailingEnabled: Boolean,
    onTrailing: () -> Unit,
    showDivider: Boolean = false,
    hideAction: Boolean = false,
    trailingBold: Boolean = false,
) {
    Box(Modifier.fillMaxWidth().height(56.dp).padding(horizontal = 16.dp)) {
        Text(
            "Cancel",
            modifier = Modifier.align(Alignment.CenterStart).clickable(onClick = onBack),
            color = IosColors.blue,
            fontSize = 17.sp,
        )
        Text(
            title,
            modifier = Modifier.align(Alignment.Center),
            fontSize = 17.sp,
            fontWeight = FontWeight.SemiBold,
        )
        if (!hideAction) {
            Text(
                trailingText,
                modifier = Modifier
                    .align(Alignment.CenterEnd)
                    .clickable(enabled = trailingEnabled, onClick = onTrailing),
                color = if (trailingEnabled) IosColors.blue else IosColors.gray.copy(alpha = 0.6f),
                fontSize = 17.sp,
                fontWeight = if (trailingBold) FontWeight.SemiBold else FontWeight.Normal,
            )
        }
    }
    if (showDivider) HorizontalDivider(thickness = 0.5.dp, color = iosSeparator)
}

/**
 * iOS action sheet at the bottom of the screen: [message] over the [actions], and a separate
 * Cancel button. Any button, and a tap outside, ends with [onDismiss].
 */
@Composable
fun IosActionSheet(
    message: String,
    actions: List<IosSheetAction>,
    onDismiss: () -> Unit,
) {
    val card = if (isSystemInDarkTheme()) Color(0xFF2C2C2E) else Color(0xFFF2F2F2)
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Column(
            modifier = Modifier.fillMaxSize().navigationBarsPadding().padding(8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp, Alignment.Bottom),
        ) {
            Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(card)) {
                Text(
                    message,
                    modifier = Modifier.fillMaxWidth().padding(16.dp),
                    color = IosColors.gray,
                    fontSize = 13.sp,
                    textAlign = TextAlign.Center,
                )
                actions.forEach { action ->
                    HorizontalDivider(thickness = 0.5.dp, color = iosSeparator)
                    SheetButton(action.text, if (action.destructive) IosColors.red else IosColors.blue, card) {
                        action.onClick()
                        onDismiss()
                    }
                }
            }
            SheetButton("Cancel", IosColors.blue, iosSheetCell, bold = true, onClick = onDismiss)
        }
    }
}

@Composable
private fun SheetButton(text: String, color: Color, background: Color, bold: Boolean = false, onClick: () -> Unit) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(56.dp)
            .clip(RoundedCornerShape(14.dp))
            .background(background)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Text(text, color = color, fontSize = 20.sp, fontWeight = if (bold) FontWeight.SemiBold else FontWeight.Normal)
    }
}
