/*
 * Holds one tab's text label, vector icon and badge count, which defaults to zero.
 */
package org.torravik.ui.components

import androidx.compose.ui.graphics.vector.ImageVector

class IosTab(
    val label: String,
    val icon: ImageVector,
    val badge: Int = 0
)
