/*
 * Draws a thin, translucent scroll bar over a lazy list or a scrollable column, on top of the
 * content. Each overload fades an alpha in while scrolling and out after a delay. It then works
 * out how far through the content the viewport is and how much of the content shows. A shared
 * helper turns those two numbers into a rounded bar on the right edge.
 */
package org.torravik.ui.components

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.ContentDrawScope
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

private const val FADE_OUT_DELAY_MS = 500
private val Thickness = 3.dp
private val EdgeInset = 3.dp
private val MinLength = 36.dp

@Composable
private fun indicatorColor(): Color =
    (if (isSystemInDarkTheme()) Color.White else Color.Black).copy(alpha = 0.35f)

/**
 * Draws an iOS-style translucent scroll indicator (a thin rounded bar on an edge) over a
 * [LazyListState]. The bar is drawn on top of the content and fades out shortly after scrolling
 * stops.
 */
@Composable
fun Modifier.iosScrollIndicator(
    state: LazyListState,
    top: Dp = 0.dp,
    bottom: Dp = 0.dp,
): Modifier {
    // The bar appears at once when scrolling starts, but waits FADE_OUT_DELAY_MS before its 250 ms
    // fade out.
    val alpha by animateFloatAsState(
        targetValue = if (state.isScrollInProgress) 1f else 0f,
        animationSpec = tween(
            durationMillis = 250,
            delayMillis = if (state.isScrollInProgress) 0 else FADE_OUT_DELAY_MS,
        ),
        label = "scrollIndicator",
    )
    val color = indicatorColor()
    return drawWithContent {
        drawContent()
        if (alpha == 0f) return@drawWithContent
        val layout = state.layoutInfo
        val visible = layout.visibleItemsInfo
        if (visible.isEmpty() || layout.totalItemsCount == 0) return@drawWithContent
        // Only visible items have known sizes, so the full length is estimated from their average;
        // four visible items totalling 400 px give 100 px, and 50 items give about 5000 px plus
        // padding.
        val avgItemSize = visible.sumOf { it.size } / visible.size.toFloat()
        val contentSize = layout.totalItemsCount * avgItemSize +
            layout.beforeContentPadding + layout.afterContentPadding
        val viewport = size.height
        // Content that fits in the viewport gets no bar.
        if (contentSize <= viewport) return@drawWithContent
        val scrollPos = state.firstVisibleItemIndex * avgItemSize + state.firstVisibleItemScrollOffset
        // With 100 px items, index 10 and offset 30 give 1030 px out of 5000 − 1000 scrollable, so
        // progress is about 0.26.
        val progress = scrollPos / (contentSize - viewport)
        val fraction = viewport / contentSize
        drawThumb(progress, fraction, top, bottom, color, alpha)
    }
}

/**
 * Draws an iOS-style translucent scroll indicator over a [ScrollState] (e.g. a Column with
 * `verticalScroll`). See the [LazyListState] overload for details.
 */
@Composable
fun Modifier.iosScrollIndicator(
    state: ScrollState,
    top: Dp = 0.dp,
    bottom: Dp = 0.dp,
): Modifier {
    val alpha by animateFloatAsState(
        targetValue = if (state.isScrollInProgress) 1f else 0f,
        animationSpec = tween(
            durationMillis = 250,
            delayMillis = if (state.isScrollInProgress) 0 else FADE_OUT_DELAY_MS,
        ),
        label = "scrollIndicator",
    )
    val color = indicatorColor()
    return drawWithContent {
        drawContent()
        // Skips drawing when maxValue is 0 (nothing to scroll) or Int.MAX_VALUE, so the division
        // below never uses either bound.
        if (alpha == 0f || state.maxValue == 0 || state.maxValue == Int.MAX_VALUE) return@drawWithContent
        val viewport = size.height
        // Full content length is the largest scroll offset plus one viewport.
        val total = state.maxValue + viewport
        val progress = state.value.toFloat() / state.maxValue
        val fraction = viewport / total
        drawThumb(progress, fraction, top, bottom, color, alpha)
    }
}

private fun ContentDrawScope.drawThumb(
    progress: Float,
    fraction: Float,
    topInset: Dp,
    bottomInset: Dp,
    color: Color,
    alpha: Float,
) {
    val trackHeight = size.height - topInset.toPx() - bottomInset.toPx()
    if (trackHeight <= 0f) return
    // The thumb is at least MinLength, but never taller than the track, so a short track gets a
    // bar that fills it.
    val thumbHeight = (trackHeight * fraction).coerceIn(MinLength.toPx().coerceAtMost(trackHeight), trackHeight)
    // Progress is clamped so an overshooting estimate still keeps the bar inside the track.
    val thumbTop = topInset.toPx() + (trackHeight - thumbHeight) * progress.coerceIn(0f, 1f)
    val barWidth = Thickness.toPx()
    // The bar sits against the right edge, EdgeInset in from it.
    val x = size.width - EdgeInset.toPx() - barWidth
    drawRoundRect(
        color = color,
        topLeft = Offset(x, thumbTop),
        size = Size(barWidth, thumbHeight),
        cornerRadius = CornerRadius(barWidth / 2f, barWidth / 2f),
        alpha = alpha,
    )
}
