package org.torravik.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.SliderState
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.torravik.ui.IosColors

/** iOS toggle: green track when on, white thumb. */
@Composable
fun IosSwitch(checked: Boolean, onCheckedChange: (Boolean) -> Unit, modifier: Modifier = Modifier) {
    Switch(
        checked = checked,
        onCheckedChange = onCheckedChange,
        modifier = modifier,
        colors = SwitchDefaults.colors(
            checkedThumbColor = Color.White,
            checkedTrackColor = IosColors.green,
            checkedBorderColor = Color.Transparent,
            uncheckedThumbColor = Color.White,
            uncheckedTrackColor = iosGray6,
            uncheckedBorderColor = Color.Transparent,
        ),
    )
}

/** iOS slider over 0..1: blue fill, grey track, the white round thumb. */
@Composable
fun IosSlider(
    value: Float,
    onValueChange: (Float) -> Unit,
    onValueChangeFinished: (() -> Unit)? = null,
    modifier: Modifier = Modifier,
) {
    val state = remember { SliderState(value) }
    // The caller owns the value: the slider shows whatever it was last given.
    SideEffect { state.value = value }
    Slider(
        state = state,
        onValueChange = onValueChange,
        modifier = modifier,
        onValueChangeFinished = onValueChangeFinished,
        colors = SliderDefaults.colors(activeTrackColor = IosColors.blue, inactiveTrackColor = iosGray6),
        thumb = IosControlsSingletons.sliderThumb,
    )
}

/** iOS segmented picker: equal segments on a grey capsule, the [selected] one raised in white. */
@Composable
fun IosSegmentedControl(
    items: List<String>,
    selected: Int,
    onSelect: (Int) -> Unit,
    modifier: Modifier = Modifier,
) {
    val dark = isSystemInDarkTheme()
    Row(
        modifier = modifier
            .fillMaxWidth()
            .height(32.dp)
            .clip(RoundedCornerShape(9.dp))
            .background(if (dark) Color(0xFF1C1C1E) else Color(0xFFEEEEEF))
            .padding(2.dp),
    ) {
        items.forEachIndexed { index, item ->
            val chosen = index == selected
            Box(
                modifier = Modifier
                    .weight(1f)
                    .height(28.dp)
                    .then(if (chosen) Modifier.shadow(1.dp, RoundedCornerShape(7.dp)) else Modifier)
                    .clip(RoundedCornerShape(7.dp))
                    .background(if (!chosen) Color.Transparent else if (dark) Color(0xFF636366) else Color.White)
                    .clickable { onSelect(index) },
                contentAlignment = Alignment.Center,
            ) {
                Text(item, fontSize = 13.sp, fontWeight = if (chosen) FontWeight.SemiBold else FontWeight.Normal, maxLines = 1)
            }
        }
    }
}

/**
 * iOS button: filled with [color] ([IosButtonStyle.Prominent]) or outlined in it
 * ([IosButtonStyle.Bordered]), with an optional leading [icon] and [trailing] content. An empty
 * [title] leaves the icon alone; [compact] makes it small.
 */
@Composable
fun IosButton(
    title: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    style: IosButtonStyle = IosButtonStyle.Prominent,
    color: Color = IosColors.blue,
    icon: ImageVector? = null,
    compact: Boolean = false,
    enabled: Boolean = true,
    trailing: (@Composable () -> Unit)? = null,
) {
    val shape = RoundedCornerShape(if (compact) 8.dp else 12.dp)
    val content = if (style == IosButtonStyle.Prominent) Color.White else color
    val padding = if (compact) PaddingValues(horizontal = 10.dp, vertical = 6.dp) else PaddingValues(horizontal = 16.dp, vertical = 12.dp)
    Row(
        modifier = modifier
            .alpha(if (enabled) 1f else 0.4f)
            .clip(shape)
            .then(
                if (style == IosButtonStyle.Prominent) Modifier.background(color)
                else Modifier.border(1.dp, color, shape),
            )
            .clickable(enabled = enabled, onClick = onClick)
            .padding(padding),
        horizontalArrangement = Arrangement.spacedBy(6.dp, Alignment.CenterHorizontally),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (icon != null) Icon(icon, contentDescription = title.ifEmpty { null }, modifier = Modifier.size(if (compact) 16.dp else 20.dp), tint = content)
        if (title.isNotEmpty()) {
            Text(
                title,
                color = content,
                fontSize = if (compact) 13.sp else 17.sp,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        trailing?.invoke()
    }
}
