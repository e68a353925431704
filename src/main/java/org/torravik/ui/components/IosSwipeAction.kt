/*
 * Holds the icon, accessibility description, background colour and tap action of one swipe button.
 */
package org.torravik.ui.components

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

class IosSwipeAction(
    val icon: ImageVector,
    val description: String,
    val color: Color,
    val onClick: () -> Unit,
)
