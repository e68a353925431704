/*
 * Shows a popup menu of tappable rows, each with a title and trailing icon, optionally topped by a
 * caller-supplied header. IosMenu builds and animates the popup content, and MenuPosition decides
 * where the popup window sits relative to its anchor. Tapping a row runs onDismiss before the
 * item's own action, and a dismiss request from the popup also goes to onDismiss, so the caller
 * controls visibility by dropping IosMenu from composition.
 */
package org.torravik.ui.components

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.MutableTransitionState
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupPositionProvider
import androidx.compose.ui.window.PopupProperties

import org.torravik.ui.IosColors

@Composable
fun IosMenu(
    items: List<IosMenuItem>,
    onDismiss: () -> Unit,
    header: (@Composable (dividerColor: Color) -> Unit)? = null,
) {
    // Colours follow the system dark setting rather than MaterialTheme, except the non-destructive
    // text colour below.
    val isDark = isSystemInDarkTheme()
    val menuBg = if (isDark) Color(0xF2252525) else Color(0xF2F2F2F2)
    val dividerColor = if (isDark) Color(0x33FFFFFF) else Color(0x33000000)
    // The state starts false with target true, so AnimatedVisibility plays the enter animation on
    // first composition. Because it is remembered, recomposition does not replay it.
    val transitionState = remember { MutableTransitionState(false).apply { targetState = true } }
    val positionProvider = remember { MenuPosition() }

    Popup(
        popupPositionProvider = positionProvider,
        onDismissRequest = onDismiss,
        properties = PopupProperties(focusable = true),
    ) {
        // The scale-in uses a transform origin at the horizontal centre of the top edge, so the
        // menu grows downward from its top.
        AnimatedVisibility(
            visibleState = transitionState,
            enter = fadeIn(tween(150)) +
                    scaleIn(tween(200), initialScale = 0.85f, transformOrigin = androidx.compose.ui.graphics.TransformOrigin(0.5f, 0f)),
            exit = fadeOut(tween(100)) +
                    scaleOut(tween(100), targetScale = 0.9f),
        ) {
            // The shadow is applied before the clip so it is drawn outside the rounded shape. The
            // background comes after the clip, so it gets the rounded corners.
            Column(
                modifier = Modifier
                    .width(250.dp)
                    .shadow(
                        elevation = 16.dp,
                        shape = RoundedCornerShape(13.dp),
                    )
                    .clip(RoundedCornerShape(13.dp))
                    .background(menuBg)
            ) {
                // The header receives dividerColor so its own separators can match the rows. A
                // divider then separates it from the first item.
                if (header != null) {
                    header(dividerColor)
                    HorizontalDivider(thickness = 0.5.dp, color = dividerColor)
                }

                items.forEachIndexed { index, item ->
                    val textColor = if (item.destructive) IosColors.red
                    else MaterialTheme.colorScheme.onBackground

                    // The click lambda is remembered with onDismiss and item as keys, so a new
                    // lambda is built only when one of them changes.
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(44.dp)
                            .clickable(onClick = remember(onDismiss, item) {
                                {
                                    onDismiss()
                                    item.onClick()
                                }
                            })
                            .padding(horizontal = 16.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // Weight 1 lets the title take the spare width, which pushes the icon to
                        // the row's end.
                        Text(
                            text = item.title,
                            fontSize = 17.sp,
                            color = textColor,
                            modifier = Modifier.weight(1f),
                        )
                        Spacer(Modifier.width(12.dp))
                        Icon(
                            item.icon,
                            contentDescription = null,
                            modifier = Modifier.size(20.dp),
                            tint = textColor,
                        )
                    }

                    // Dividers go only between rows. With three items, indices 0 and 1 get one and
                    // the last gets none. An empty list draws no rows or dividers.
                    if (index < items.lastIndex) {
                        HorizontalDivider(thickness = 0.5.dp, color = dividerColor)
                    }
                }
            }
        }
    }
}

/** Places the menu centred under its anchor, above it when there is no room below, inside the window. */
class MenuPosition : PopupPositionProvider {
    override fun calculatePosition(
        anchorBounds: IntRect,
        windowSize: IntSize,
        layoutDirection: LayoutDirection,
        popupContentSize: IntSize,
    ): IntOffset {
        // Centres the popup on the anchor. For an anchor centre at 200 and a width of 250, x = 75.
        val x = anchorBounds.center.x - popupContentSize.width / 2
        // Below is chosen only if the popup's bottom fits the window. With anchor bottom 900,
        // height 300 and window 1000, 1200 > 1000, so the popup goes above at top − 300.
        val below = anchorBounds.bottom + popupContentSize.height <= windowSize.height
        val y = if (below) anchorBounds.bottom else anchorBounds.top - popupContentSize.height
        // Clamps both axes into the window. The upper bound is floored at 0 so coerceIn never gets
        // max < min, which would throw. A popup larger than the window is pinned at 0.
        return IntOffset(
            x.coerceIn(0, (windowSize.width - popupContentSize.width).coerceAtLeast(0)),
            y.coerceIn(0, (windowSize.height - popupContentSize.height).coerceAtLeast(0)),
        )
    }
}
