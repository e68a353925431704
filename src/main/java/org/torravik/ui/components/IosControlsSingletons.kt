/*
 * Supplies a shared slider thumb: a 28dp white circle with a 3dp shadow that ignores the slider
 * state it receives.
 */
package org.torravik.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.SliderState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * Slider 滑块：带阴影的白色圆形。
 */
internal object IosControlsSingletons {
    /**
     * Kept as an object-level lambda, so every access returns the same instance. Shadow comes
     * before clip so the clip does not cut the shadow off.
     */
    val sliderThumb: @Composable (SliderState) -> Unit = { _: SliderState ->
        Box(
            modifier = Modifier
                .size(28.dp)
                .shadow(3.dp, CircleShape)
                .clip(CircleShape)
                .background(Color.White),
        )
    }
}
