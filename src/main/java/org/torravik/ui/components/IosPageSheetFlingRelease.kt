package org.torravik.ui.components

import androidx.compose.animation.core.animate
import androidx.compose.runtime.MutableFloatState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Page-sheet release: dismiss when dragged past a third of the sheet height or flung fast, else animate back to 0. */
class IosPageSheetFlingRelease(
    private val flingVelocity: Float,
    private val onDismiss: () -> Unit,
    private val scope: CoroutineScope,
    private val drag: MutableFloatState,
    private val sheetHeight: MutableFloatState,
) {
    /**
     * Velocity is compared signed, so only a positive value above flingVelocity dismisses. With
     * sheetHeight 900, any drag beyond 300 dismisses regardless of speed.
     */
    operator fun invoke(velocity: Float) {
        if (drag.floatValue > sheetHeight.floatValue / 3f || velocity > flingVelocity) {
            onDismiss()
        } else {
            // Snap-back starts from the release velocity.
            scope.launch {
                animate(
                    initialValue = drag.floatValue,
                    targetValue = 0f,
                    initialVelocity = velocity,
                ) { v, _ -> drag.floatValue = v }
            }
        }
    }
}
