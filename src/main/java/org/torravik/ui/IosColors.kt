/*
 * Supplies named colors to composables, each getter picking its light or dark value from the
 * system dark-theme setting every time it is read.
 */
package org.torravik.ui

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/** iOS system colors, resolved for light/dark. */
object IosColors {
    val blue: Color @Composable get() = Color(if (isSystemInDarkTheme()) 0xFF0A84FF else 0xFF007AFF)
    val red: Color @Composable get() = Color(if (isSystemInDarkTheme()) 0xFFFF453A else 0xFFFF3B30)
    val green: Color @Composable get() = Color(if (isSystemInDarkTheme()) 0xFF30D158 else 0xFF34C759)
    val orange: Color @Composable get() = Color(if (isSystemInDarkTheme()) 0xFFFF9F0A else 0xFFFF9500)
    val gray: Color @Composable get() = Color(0xFF8E8E93) // systemGray: same both modes
    val secondaryLabel: Color @Composable get() = Color(if (isSystemInDarkTheme()) 0x99EBEBF5 else 0x993C3C43)
}
