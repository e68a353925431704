package org.torravik.ui

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TopAppBarColors
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import dev.chrisbanes.haze.HazeInput
import dev.chrisbanes.haze.HazeState
import dev.chrisbanes.haze.blur.HazeBlurStyle
import dev.chrisbanes.haze.blur.hazeBlur
import dev.chrisbanes.haze.blur.materials.CupertinoMaterials
import dev.chrisbanes.haze.hazeSource

/**
 * How much room the floating tab bar needs at the bottom of the scrolling content.
 */
val LocalBottomBarInset = compositionLocalOf { 0.dp }

/**
 * The handle for the floating bottom tab bar: whether content extends under it. Each scrolling
 * screen reports its scroll state through it.
 */
val LocalTabBarBackdrop = compositionLocalOf { TabBarBackdrop() }

/** Height of the iOS tab bar. */
val IosTabBarHeight = 49.5.dp

/**
 * The app-wide [IosBars], or null where there are no floating bars.
 */
val LocalIosBars = compositionLocalOf<IosBars?> { null }

/**
 * Content drop below the floating top bar, so headers never sit under it.
 */
val LocalTopBarInset = compositionLocalOf { 0.dp }

/**
 * The iOS **"ultraThin"** material over the theme background, used by [iosBarBlur].
 */
@Composable
fun iosBarMaterial(): HazeBlurStyle =
    CupertinoMaterials.ultraThin(MaterialTheme.colorScheme.background)

/**
 * Floating bar surface: real backdrop blur + the iOS ultraThin tint.
 */
@Composable
fun Modifier.iosBarBlur(state: HazeState): Modifier =
    hazeBlur(HazeInput.Sources(state), iosBarMaterial())

/**
 * The floating top bar's colors: transparent, with the ultraThin glass (see [topBarModifier])
 * drawn only over content scrolled up under it.
 */
@Composable
fun iosTopBarColors(): TopAppBarColors = TopAppBarDefaults.topAppBarColors(
    containerColor = Color.Transparent,
    scrolledContainerColor = Color.Transparent,
)

/**
 * No keys, so each call site keeps one IosBars for as long as it stays in composition.
 */
@Composable
fun rememberIosBars(): IosBars = remember { IosBars() }

/**
 * Top-bar decoration: the glass blur, but only while content scrolls under the top bar
 * ([IosBars]'s `underTop` flag).
 */
@Composable
fun IosBars.topBarModifier(): Modifier =
    if (underTop) Modifier.iosBarBlur(haze) else Modifier

/**
 * Marks the scrolling content as the haze source the floating bars blur. Null bars leave the
 * modifier unchanged.
 */
fun Modifier.iosBarsSource(bars: IosBars?): Modifier =
    bars?.let { hazeSource(it.haze) } ?: this

/**
 * Reports a screen's scroll state so the bars know when to blur: the floating top bar while
 * content can scroll backward (content under it), the floating tab bar while content can scroll
 * forward (content behind it).
 *
 * [pulledUp] also counts as content under the top bar.
 */
@Composable
fun TrackScroll(
    state: LazyListState,
    bars: IosBars? = LocalIosBars.current,
    pulledUp: () -> Boolean = { false },
) {
    // The key is only the state, so a different pulledUp lambda passed later is ignored until the
    // state changes. pulledUp must read snapshot state, or derivedStateOf never sees it change.
    val canBackward by remember(state) { derivedStateOf { state.canScrollBackward || pulledUp() } }
    // derivedStateOf narrows scrolling to a Boolean, so this caller recomposes only when the flag
    // flips, not on every scroll frame.
    val canForward by remember(state) { derivedStateOf { state.canScrollForward } }
    ReportBackdrop(canBackward, canForward, bars)
}

/** [ScrollState] overload of [TrackScroll]. */
@Composable
fun TrackScroll(
    state: ScrollState,
    bars: IosBars? = LocalIosBars.current,
) {
    val canBackward by remember(state) { derivedStateOf { state.canScrollBackward } }
    val canForward by remember(state) { derivedStateOf { state.canScrollForward } }
    ReportBackdrop(canBackward, canForward, bars)
}

/**
 * Shared backend of the [TrackScroll] overloads: forwards [top] (content under the floating top
 * bar) to [IosBars.underTop] and [bottom] (content behind the floating tab bar) to
 * [TabBarBackdrop.contentUnder]. Both are cleared when the screen leaves composition.
 */
@Composable
private fun ReportBackdrop(top: Boolean, bottom: Boolean, bars: IosBars?) {
    // Read here because onDispose is not composable and cannot read a composition local itself.
    val tabBarBackdrop = LocalTabBarBackdrop.current
    // Keyed on the flag, so it reruns and writes the new value each time it flips, after
    // composition rather than during it.
    LaunchedEffect(top) { bars?.underTop = top }
    LaunchedEffect(bottom) { tabBarBackdrop.contentUnder = bottom }
    // Unit key: set up once while the screen is composed, not on every flag change.
    DisposableEffect(Unit) {
        onDispose {
            // Clears both flags when the screen leaves, so the bars stop blurring for a screen
            // that is gone.
            tabBarBackdrop.contentUnder = false
            bars?.underTop = false
        }
    }
}

/**
 * Content padding clearing the floating bars: [top] at the top, [LocalBottomBarInset] at the
 * bottom.
 */
@Composable
fun iosScrollPadding(top: Dp = LocalTopBarInset.current): PaddingValues =
    PaddingValues(top = top, bottom = LocalBottomBarInset.current)
