package org.torravik.ui.components

import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.animate
import androidx.compose.animation.core.spring
import androidx.compose.foundation.OverscrollEffect
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.NestedScrollSource
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.node.DelegatableNode
import androidx.compose.ui.node.LayoutModifierNode
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Velocity
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlin.math.abs
import kotlin.math.sign

/**
 * A classic iOS rubber-band overscroll effect, exposed directly through
 * [OverscrollEffect] in Compose Foundation's node-based world.
 *
 * Rubber-band handling is symmetric: once content is stretched in a direction,
 * later opposite-direction input first unwinds that overscroll instead of letting
 * the underlying scrollable consume it.
 */
internal class IosOverscrollEffect : OverscrollEffect {

    // The two axes behave identically but stay independent (diagonal drags stay on
    // their axes).
    private val x = RubberAxis()
    private val y = RubberAxis()

    override val isInProgress: Boolean get() = x.offset != 0f || y.offset != 0f

    /**
     * Whether the content is currently pulled upward — the over-scrolled bottom/end
     * edge has entered the view.
     */
    val pulledUp: Boolean get() = y.offset < 0f

    // Nested-scroll connection that drives the rubber-band: user drags first unwind
    // an existing overscroll (onPreScroll), leftovers stretch it (onPostScroll), and
    // the band settles home once the gesture ends (onPreFling).
    val nestedScrollConnection = object : NestedScrollConnection {

        override fun onPreScroll(available: Offset, source: NestedScrollSource): Offset {
            // Only drags unwind here. Fling-driven scrolls pass through unchanged.
            if (source != NestedScrollSource.UserInput) return Offset.Zero
            return Offset(x.unwind(available.x), y.unwind(available.y))
        }

        override fun onPostScroll(
            consumed: Offset,
            available: Offset,
            source: NestedScrollSource,
        ): Offset {
            if (source != NestedScrollSource.UserInput) return Offset.Zero
            // Stretch by whatever the child left over and consume it.
            x.stretch(available.x)
            y.stretch(available.y)
            return available
        }

        override suspend fun onPreFling(available: Velocity): Velocity {
            // With no overscroll the velocity is left untouched, so the list flings normally.
            if (!isInProgress) return Velocity.Zero
            // Settle both axes with the fling velocity and consume it, so the list
            // won't fling on.
            coroutineScope {
                launch { x.settle(available.x) }
                launch { y.settle(available.y) }
            }
            return available
        }
    }

    // Measures the content as-is, records its size on each axis and places it in a
    // layer translated by the current overscroll offsets.
    override val node: DelegatableNode = object : Modifier.Node(), LayoutModifierNode {
        override fun MeasureScope.measure(
            measurable: Measurable,
            constraints: Constraints,
        ): MeasureResult {
            val placeable = measurable.measure(constraints)
            // Sizes are refreshed on every measure pass.
            x.size = placeable.width
            y.size = placeable.height
            return layout(placeable.width, placeable.height) {
                placeable.placeWithLayer(0, 0) {
                    translationX = x.offset
                    translationY = y.offset
                }
            }
        }
    }

    override fun applyToScroll(
        delta: Offset,
        source: NestedScrollSource,
        performScroll: (Offset) -> Offset,
    ): Offset {
        val unwound = Offset(x.unwind(delta.x), y.unwind(delta.y))
        // Unwinding runs before the scrollable sees the delta. For example, a delta of 10 with 4
        // unwound leaves 6 for performScroll.
        val remainingDelta = delta - unwound
        val consumed = performScroll(remainingDelta)

        // Non-user scrolls, such as fling frames, never stretch. Whatever the scrollable left
        // unused is returned unconsumed to the caller.
        if (source != NestedScrollSource.UserInput) return unwound + consumed

        val leftForStretch = remainingDelta - consumed
        x.stretch(leftForStretch.x)
        y.stretch(leftForStretch.y)
        // For user input the whole delta is reported consumed, because any remainder went into the
        // stretch.
        return delta
    }

    override suspend fun applyToFling(
        velocity: Velocity,
        performFling: suspend (Velocity) -> Velocity,
    ) {
        // While stretched, the scrollable gets no fling at all and the whole velocity settles the
        // band. Otherwise only the velocity left after the fling is used.
        val residual = if (isInProgress) velocity else performFling(velocity)
        // Returns only after both axes have finished settling.
        coroutineScope {
            launch { x.settle(residual.x) }
            launch { y.settle(residual.y) }
        }
    }
}

/** How much of a drag past the edge moves the content while it is still at rest. */
private const val RubberResistance = 0.55f

/**
 * One axis of the rubber band: [offset] is how far the content stands pulled past its edge,
 * snapshot state so that layout and readers follow it.
 */
internal class RubberAxis {
    /** The content's size along the axis; the band never stretches as far as that. */
    var size: Int = 0

    private val pulled = mutableFloatStateOf(0f)
    val offset: Float get() = pulled.floatValue

    /** Takes from [delta] the part that moves the band back toward rest, and returns it. */
    fun unwind(delta: Float): Float {
        val current = offset
        if (current == 0f || delta == 0f || sign(delta) == sign(current)) return 0f
        val taken = if (abs(delta) > abs(current)) -current else delta
        pulled.floatValue = current + taken
        return taken
    }

    /** Pulls the band by [delta], against a resistance that grows the further it is pulled. */
    fun stretch(delta: Float) {
        if (delta == 0f || size <= 0) return
        val give = RubberResistance * (1f - abs(offset) / size).coerceAtLeast(0f)
        pulled.floatValue = offset + delta * give
    }

    /** Springs back to rest, starting at [velocity]. */
    suspend fun settle(velocity: Float) {
        if (offset == 0f) return
        animate(offset, 0f, velocity, spring(stiffness = Spring.StiffnessMediumLow)) { value, _ ->
            pulled.floatValue = value
        }
    }
}
