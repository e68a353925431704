// Stands in for haze-blur (dev.chrisbanes.haze:haze-blur-android 2.x, package dev.chrisbanes.haze.blur),
// which the registry here does not serve: the blur style, its tint effect and Modifier.hazeBlur, with
// only what the app calls. The effect runs through haze-android 2.0.0's hazeEffect; it paints the
// style's background and tints but does not blur.
package dev.chrisbanes.haze.blur

import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.isSpecified
import androidx.compose.ui.unit.Dp
import dev.chrisbanes.haze.HazeEffectDrawScope
import dev.chrisbanes.haze.HazeEffectFactory
import dev.chrisbanes.haze.HazeEffectRenderer
import dev.chrisbanes.haze.HazeInput
import dev.chrisbanes.haze.hazeEffect

/** How a blurred surface looks, set up in [block]. */
class HazeBlurStyle(block: HazeBlurStyle.() -> Unit) {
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

/** Draws [style] over the area, behind the content, fed by [input]. */
fun Modifier.hazeBlur(input: HazeInput, style: HazeBlurStyle): Modifier =
    hazeEffect(TintEffect, input, style)

private object TintEffect : HazeEffectFactory<HazeBlurStyle> {
    override fun createRenderer(): HazeEffectRenderer<HazeBlurStyle> =
        object : HazeEffectRenderer<HazeBlurStyle> {
            override fun HazeEffectDrawScope.draw(style: HazeBlurStyle) {
                if (style.backgroundColor.isSpecified) drawRect(style.backgroundColor)
                style.colorEffects.forEach { drawRect(it.color) }
            }
        }
}
