// Stands in for haze-blur-materials' CupertinoMaterials (dev.chrisbanes.haze:haze-blur-materials-android
// 2.x, not served here): the one material the app calls, built like the tree's own HazeMaterials.
package dev.chrisbanes.haze.blur.materials

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import dev.chrisbanes.haze.blur.HazeBlurStyle

/**
 * Returns HazeMaterials' ultra-thin style rather than Cupertino's own iOS-derived tints.
 */
object CupertinoMaterials {
    /** The thinnest iOS material over [containerColor]. */
    @Composable
    fun ultraThin(containerColor: Color): HazeBlurStyle = HazeMaterials.ultraThin(containerColor)
}
