package org.torravik.ui

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.changedToUpIgnoreConsumed
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInWindow
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalViewConfiguration

/**
 * Brings a focusable field under the touch-keyboard-dismissal exemption.
 *
 * While the field is focused, its bounds in the window are reported to
 * [KeepKeyboard] as the focused field, so a tap on it keeps the keyboard up.
 */
fun Modifier.keepsKeyboard(): Modifier = composed {
    // Null until the first layout pass reports where the field sits.
    val bounds = remember { mutableStateOf<Rect?>(null) }
    val focused = remember { mutableStateOf(false) }
    this.onGloballyPositioned { coords ->
        bounds.value = coords.boundsInWindow()
        // A focused field that moves re-claims the exemption with its new bounds.
        if (focused.value) KeepKeyboard.focusedField = bounds.value
    }.onFocusChanged { state ->
        focused.value = state.isFocused
        if (state.isFocused) {
            // Bounds may still be null if focus arrives before layout. The positioned callback
            // then re-claims with real bounds, since focused is already true.
            KeepKeyboard.focusedField = bounds.value
        } else if (KeepKeyboard.focusedField == bounds.value) {
            // Only clear the exemption if it still belongs to this field.
            KeepKeyboard.focusedField = null
        }
    }
}

/**
 * Exempts an area that is not itself a field from touch-keyboard-dismissal by
 * registering its bounds in the window with [KeepKeyboard.regions].
 *
 * The registration is removed as soon as the area leaves composition.
 */
fun Modifier.keepsKeyboardRegion(): Modifier = composed {
    // A fresh identity object per composition, so several regions never overwrite each other's
    // entry.
    val key = remember { Any() }
    DisposableEffect(key) {
        onDispose { KeepKeyboard.regions.remove(key) }
    }
    onGloballyPositioned { KeepKeyboard.regions[key] = it.boundsInWindow() }
}

/**
 * Dismisses the touch keyboard when a tap lands anywhere that is not exempt
 * (see [keepsKeyboard] and [keepsKeyboardRegion]).
 *
 * The touch is observed in the Final pass without consuming it, so children still
 * receive and handle the same event.
 */
fun Modifier.dismissKeyboardOnTap(): Modifier = composed {
    val focusManager = LocalFocusManager.current
    val viewConfiguration = LocalViewConfiguration.current
    // Stays at zero until the first layout pass, so an early tap is tested in local coordinates.
    val windowOrigin = remember { mutableStateOf(Offset.Zero) }
    onGloballyPositioned { windowOrigin.value = it.positionInWindow() }
        .pointerInput(Unit) {
            // After any break, the next gesture starts only once every pointer has lifted.
            awaitEachGesture {
                // Final pass: children handle the touch first.
                val down = awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Final)
                // Only the release of the first pointer counts.
                // A touch that drifts, or one held long enough to become a press,
                // is not a dismissal.
                while (true) {
                    val event = awaitPointerEvent(pass = PointerEventPass.Final)
                    // The first pointer vanished from the event, so there is no release to judge.
                    val change = event.changes.firstOrNull { it.id == down.id } ?: break
                    if ((change.position - down.position).getDistance() > viewConfiguration.touchSlop) break
                    if (change.uptimeMillis - down.uptimeMillis > viewConfiguration.longPressTimeoutMillis) break
                    // Moves within slop and time keep waiting for the release.
                    if (!change.changedToUpIgnoreConsumed()) continue
                    // The release position is converted to window coordinates before
                    // checking it against the exempt areas.
                    if (!KeepKeyboard.contains(change.position + windowOrigin.value)) {
                        // Clearing focus is the dismissal.
                        focusManager.clearFocus()
                    }
                    break
                }
            }
        }
}
