package org.torravik.ui

import androidx.compose.runtime.mutableStateOf
import dev.chrisbanes.haze.HazeState

/** State the floating iOS bars share with their host and with
 *  scrollable content: the Haze source for the blurred bars and
 *  whether content is currently scrolled up underneath the top bar. */
class IosBars {
    val haze: HazeState = HazeState()

    /**
     * Backed by Compose state, so composables reading underTop recompose when scroll code sets it.
     */
    private val underTopState = mutableStateOf(false)
    var underTop: Boolean
        get() = underTopState.value
        set(value) { underTopState.value = value }
}
