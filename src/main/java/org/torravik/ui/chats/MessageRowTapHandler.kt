/*
 * Maps pointer input on a message row to three gestures through `detectTapGestures`: a double-tap
 * for a quick reaction, a long-press that opens the menu, and a plain tap. While `isSelecting` is
 * true, double-taps and long-presses do nothing, and only taps reach `onTap`. The quick reaction
 * reads `defaultReaction` from a fresh `SettingsRepository` at tap time. Opening the menu only
 * sets `menuOpen`.
 */
package org.torravik.ui.chats

import android.content.Context

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

import org.torravik.data.SettingsRepository
import org.torravik.ui.components.IosMenuItem

/**
 * The double-tap → quick react, long-press → menu, tap → [onTap] pointer input for a message row.
 */
internal class MessageRowTapHandler(
    private val onReact: ((String) -> Unit)?,
    private val isSelecting: Boolean,
    private val context: Context,
    private val menu: List<IosMenuItem>,
    private val menuOpen: MutableState<Boolean>,
    private val onTap: () -> Unit,
) : PointerInputEventHandler {
    /**
     * When `onReact` is null, `onDoubleTap` is null, so `detectTapGestures` does not wait for a
     * possible second tap before calling `onTap`. The long-press is also ignored when `menu` is
     * empty.
     */
    override suspend fun PointerInputScope.invoke(): Unit =
        detectTapGestures(
            onDoubleTap =
                onReact?.let { react ->
                    { _: Offset ->
                        if (!isSelecting) react(SettingsRepository(context).defaultReaction)
                    }
                },
            onLongPress = { _ -> if (!isSelecting && menu.isNotEmpty()) menuOpen.value = true },
            onTap = { _ -> onTap() },
        )
}
