// Stands in for haze-blur (dev.chrisbanes.haze:haze-blur-android 2.x, package dev.chrisbanes.haze.blur),
// which the registry here does not serve: the blur style, its tint effect and Modifier.hazeBlur, with
// only what the app calls. It paints the style's background and tints behind the content but does not
// blur. (haze-android 2.0.0's own hazeEffect can't run here: it needs haze-utils, which isn't served.)
package dev.chrisbanes.haze.blur

import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.isSpecified
import androidx.compose.ui.unit.Dp
import dev.chrisbanes.haze.HazeInput

/** How a blurred surface looks, set up in [block]. */
class HazeBlurStyle(block: HazeBlurStyle.() -> Unit) {
    /**
     * This is never read: haze-blur blurs the backdrop by this radius, while this stub draws the
     * same thing at any radius.
     */
    var blurRadius: Dp = Dp.Unspecified
    var backgroundColor: Color = Color.Unspecified
    var colorEffects: List<HazeColorEffect> = emptyList()

    init {
        block()
    }
}

/** A colour laid over the blurred backdrop. */
class HazeColorEffect private constructor(val color: Color) {
    companion object {
        fun tint(color: Color): HazeColorEffect = HazeColorEffect(color)
    }
}

/** Draws [style] over the area, behind the content; [input], the blurred backdrop, is not sampled. */
fun Modifier.hazeBlur(@Suppress("UNUSED_PARAMETER") input: HazeInput, style: HazeBlurStyle): Modifier =
    drawBehind {
        if (style.backgroundColor.isSpecified) drawRect(style.backgroundColor)
        style.colorEffects.forEach { drawRect(it.color) }
    }
