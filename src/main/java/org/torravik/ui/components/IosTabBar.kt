/*
 * Draws a bottom row of equal-width tabs, each an icon over a label, tinting the tab whose index
 * equals selected blue and the rest gray. A tap reports only the tab's index through onSelect, so
 * the caller holds the selection and must pass the new index back for the highlight to move. The
 * contentUnder flag switches the background modifier and the divider color together. Tabs with a
 * positive badge count get a red numeric badge on the icon.
 */
package org.torravik.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import dev.chrisbanes.haze.HazeState
import java.util.Locale
import org.torravik.ui.IosColors
import org.torravik.ui.iosBarBlur

/**
 * iOS-style bottom tab bar.
 *
 * When [contentUnder] is `true` the bar blurs the content scrolling behind it
 * (via [hazeState]) and shows a faint white hairline on top; otherwise the bar
 * has no background of its own and the hairline is transparent.
 */
@Composable
fun IosTabBar(
	tabs: List<IosTab>,
	selected: Int,
	onSelect: (Int) -> Unit,
	hazeState: HazeState,
	contentUnder: Boolean,
	modifier: Modifier = Modifier,
) {
	val tint = IosColors.blue
	val inactive = IosColors.gray

	// The background sits before navigationBarsPadding in the modifier chain, so the blur also
	// covers the system navigation bar inset while the tabs stay above it.
	val background = if (contentUnder) {
		Modifier.iosBarBlur(hazeState)
	} else {
		Modifier
	}

	Column(
		modifier = modifier.fillMaxWidth().then(background).navigationBarsPadding()
	) {
		HorizontalDivider(
			thickness = 0.5.dp,
			color = if (contentUnder) Color.White.copy(alpha = 0.15f) else Color.Transparent,
		)
		// Each tab takes weight 1f of this 49dp row, so four tabs on a 360dp width get 90dp each.
		Row(modifier = Modifier.fillMaxWidth().height(49.dp)) {
			// A selected value outside 0 until tabs.size leaves every tab gray.
			tabs.forEachIndexed { index, tab ->
				val color = if (index == selected) tint else inactive
				// Remembered by position in the loop, so it follows the index rather than the tab;
				// with indication = null, taps show no ripple.
				val interaction = remember { MutableInteractionSource() }
				// The tag lowercases the label with Locale.ROOT, so "Home" becomes "tab.home", and
				// tabs with the same label share a tag.
				Column(
					modifier = Modifier
						.weight(1f)
						.fillMaxHeight()
						.clickable(interactionSource = interaction, indication = null, onClick = { onSelect(index) })
						.testTag("tab.${tab.label.lowercase(Locale.ROOT)}"),
					horizontalAlignment = Alignment.CenterHorizontally,
					verticalArrangement = Arrangement.Center,
				) {
					// Zero or negative counts show the plain icon.
					if (tab.badge > 0) {
						BadgedBox(
							badge = {
								Badge(containerColor = IosColors.red, contentColor = Color.White) {
									Text(tab.badge.toString())
								}
							},
						) {
							Icon(
								imageVector = tab.icon,
								contentDescription = null,
								modifier = Modifier.size(26.dp),
								tint = color,
							)
						}
					} else {
						Icon(
							imageVector = tab.icon,
							contentDescription = null,
							modifier = Modifier.size(26.dp),
							tint = color,
						)
					}
					// The icons have no content description, so this label is the tab's only text.
					Text(text = tab.label, color = color, fontSize = 10.sp)
				}
			}
		}
	}
}
