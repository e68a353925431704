/*
 * A swipeable list row in which the content slides left over a strip of action buttons, driven by
 * an anchored-drag state with three anchors. The anchors are set from the measured row width. The
 * action strip's width follows the live drag offset, so the buttons grow into view as the content
 * moves. Settling on the Full anchor runs the first action and springs the row back closed. The
 * content receives an onRequest wrapper that closes an open row instead of running a tap.
 */
package org.torravik.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.AnchoredDraggableDefaults
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.anchoredDraggable
import androidx.compose.foundation.gestures.animateTo
import androidx.compose.foundation.gestures.AnchoredDraggableState
import androidx.compose.foundation.gestures.DraggableAnchors
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.systemGestureExclusion
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.layout.onSizeChanged
import kotlin.math.roundToInt
import kotlinx.coroutines.launch

/**
 * Full width of one action button; the Open anchor lies this many dp times the action count to the
 * left, e.g. 3 actions give 222 dp.
 */
private val ActionWidth = 74.dp

// Ширина полосы у правого края строки, в которой системный жест «назад»
// не перехватывает свайп строки.
private val EdgeStrip = 48.dp

@Composable
fun IosSwipeRow(
    actions: List<IosSwipeAction>,
    modifier: Modifier = Modifier,
    content: @Composable (onRequest: (() -> Unit) -> Unit) -> Unit,
) {
    val density = LocalDensity.current
    val actionsWidthPx = with(density) { (ActionWidth * actions.size).toPx() }
    // No anchors exist until onSizeChanged runs, so before the first layout the offset is NaN.
    val state = remember { AnchoredDraggableState(SwipeState.Closed) }
    val scope = rememberCoroutineScope()
    // The effect outlives recompositions, so it reads the latest actions through this.
    val currentActions = rememberUpdatedState(actions)
    LaunchedEffect(state) {
        // settledValue changes only when a drag or animation comes to rest, so a swipe that merely
        // passes the Full anchor triggers nothing.
        snapshotFlow { state.settledValue }.collect { settled ->
            if (settled == SwipeState.Full) {
                // Requires a non-empty actions list, since first() throws otherwise; actions[0] is
                // the rightmost button, the one that stretches on a full swipe.
                currentActions.value.first().onClick()
                state.animateTo(SwipeState.Closed)
            }
        }
    }
    // Treat the pre-layout NaN as 0, so the strip has zero width and the content is unshifted.
    val offset = state.offset.takeUnless { it.isNaN() } ?: 0f
    val edgeStripPx = with(density) { EdgeStrip.toPx() }
    Box(
        modifier = modifier
            .fillMaxWidth()
            .height(IntrinsicSize.Min)
            .systemGestureExclusion { coordinates ->
                val width = coordinates.size.width.toFloat()
                val height = coordinates.size.height.toFloat()
                // Rectangle in the row's own coordinates, covering its full height over the
                // rightmost edgeStripPx pixels.
                Rect(
                    left = width - edgeStripPx,
                    top = 0f,
                    right = width,
                    bottom = height,
                )
            }
            .onSizeChanged { size ->
                state.updateAnchors(
                    DraggableAnchors {
                        SwipeState.Closed at 0f
                        SwipeState.Open at -actionsWidthPx
                        // Depends on the measured width, so the anchors are rebuilt on every size
                        // change.
                        SwipeState.Full at -size.width.toFloat()
                    },
                )
            },
        contentAlignment = Alignment.TopStart,
    ) {
        Row(
            modifier = Modifier
                .align(Alignment.CenterEnd)
                .fillMaxHeight()
                .width(with(density) { (-offset).toDp() }),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            // Reversed, so actions[0] is drawn last, at the right edge, and is the item matched by
            // lastIndex below.
            actions.asReversed().forEachIndexed { index, action ->
                val actionModifier = Modifier
                    .fillMaxHeight()
                    .then(
                        if (index == actions.lastIndex) {
                            Modifier.weight(1f)
                        } else {
                            // Other buttons scale with the reveal fraction, capped at 1. With 2
                            // actions dragged 74 dp, the fraction is 0.5, so this button is 37 dp
                            // and the weighted one takes the other 37 dp; past Open, only the
                            // weighted one grows.
                            Modifier.width(ActionWidth * ((-offset) / actionsWidthPx).coerceAtMost(1f))
                        },
                    )
                    .background(action.color)
                Box(
                    modifier = actionModifier.clickable {
                        // The close animation is launched first, and onClick then runs
                        // synchronously while the row slides shut.
                        scope.launch { state.animateTo(SwipeState.Closed) }
                        action.onClick()
                    },
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(
                        imageVector = action.icon,
                        contentDescription = action.description,
                        modifier = Modifier.size(30.dp),
                        tint = Color.White,
                    )
                }
            }
        }
        val onRequest: (() -> Unit) -> Unit = remember(scope) {
            { action: () -> Unit ->
                if (state.settledValue != SwipeState.Closed) {
                    scope.launch { state.animateTo(SwipeState.Closed) }
                } else {
                    action()
                }
            }
        }
        // Declared after the action row so it draws on top, covering the buttons wherever the
        // strip has no width.
        Box(
            modifier = Modifier
                .offset { IntOffset(offset.roundToInt(), 0) }
                .anchoredDraggable(
                    state = state,
                    orientation = Orientation.Horizontal,
                    flingBehavior = AnchoredDraggableDefaults.flingBehavior(state = state),
                ),
            contentAlignment = Alignment.TopStart,
        ) {
            content(onRequest)
        }
    }
}

/** Where an [IosSwipeRow] rests: closed, open on its actions, or swiped across the whole row. */
enum class SwipeState { Closed, Open, Full }
