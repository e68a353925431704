package org.torravik.ui

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect

/** Screen rects that keep the keyboard: the focused text field's bounds
 *  plus any registered [regions]. A point inside any of them counts. */
internal object KeepKeyboard {
    /**
     * Holds one rect per key, so registering again under the same key replaces the earlier rect.
     */
    val regions: MutableMap<Any, Rect> = mutableMapOf()

    /** Live bounds of whatever text field currently holds focus, if any. */
    var focusedField: Rect? = null

    /**
     * False when nothing is focused and no regions are registered.
     */
    fun contains(p: Offset): Boolean =
        focusedField?.contains(p) == true || regions.values.any { it.contains(p) }
}
