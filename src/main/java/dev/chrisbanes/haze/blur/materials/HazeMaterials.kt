/*
 * Builds five preset blur styles that all go through one private builder and differ only in the
 * pair of tint alphas passed to it; each takes its container color from the theme surface unless
 * one is given.
 */
package dev.chrisbanes.haze.blur.materials

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.unit.dp
import dev.chrisbanes.haze.blur.HazeBlurStyle
import dev.chrisbanes.haze.blur.HazeColorEffect

/**
 * Haze materials.
 *
 * Materials are Haze [HazeBlurStyle] implementations.
 */
object HazeMaterials {

  @Composable
  fun ultraThin(
    containerColor: Color = MaterialTheme.colorScheme.surface,
  ): HazeBlurStyle = hazeMaterial(containerColor, 0.35f, 0.55f)

  @Composable
  fun thin(
    containerColor: Color = MaterialTheme.colorScheme.surface,
  ): HazeBlurStyle = hazeMaterial(containerColor, 0.60f, 0.65f)

  @Composable
  fun regular(
    containerColor: Color = MaterialTheme.colorScheme.surface,
  ): HazeBlurStyle = hazeMaterial(containerColor, 0.73f, 0.80f)

  @Composable
  fun thick(
    containerColor: Color = MaterialTheme.colorScheme.surface,
  ): HazeBlurStyle = hazeMaterial(containerColor, 0.83f, 0.90f)

  @Composable
  fun ultraThick(
    containerColor: Color = MaterialTheme.colorScheme.surface,
  ): HazeBlurStyle = hazeMaterial(containerColor, 0.92f, 0.97f)

  /**
   * For example, regular() on a white surface (luminance 1.0, at least 0.5) tints at alpha 0.73,
   * and on a near-black one at 0.80; a luminance of exactly 0.5 counts as light.
   */
  private fun hazeMaterial(
      containerColor: Color,
      lightAlpha: Float,
      darkAlpha: Float,
  ): HazeBlurStyle = HazeBlurStyle {
    // Every preset uses this radius; only the tint strength varies.
    blurRadius = 24.dp

    backgroundColor = containerColor
    // Light containers take the light alpha, dark ones the dark alpha.
    colorEffects = listOf(
      HazeColorEffect.tint(
              containerColor.copy(if (containerColor.luminance() >= 0.5f) lightAlpha else darkAlpha)
      )
    )
  }
}
