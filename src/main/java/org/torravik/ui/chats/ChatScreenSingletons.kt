package org.torravik.ui.chats

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp

/**
 * Stable @Composable lambda singletons used by the chat screen.
 */
internal object ChatScreenSingletons {
    /**
     * Held in an object, so each lambda is built once and every recomposition passes the same
     * instance.
     */
    val personCircleBadgePlusLambda: @Composable (Color) -> Unit = { PersonCircleBadgePlus(it) }
    val trashCircleLambda: @Composable (Color) -> Unit = { TrashCircle(it) }
    /**
     * The RowScope receiver lets these fill a button's row content slot.
     */
    val cancelButtonLambda: @Composable RowScope.() -> Unit = { Text("Cancel", fontSize = 13.sp) }
    val downloadButtonLambda: @Composable RowScope.() -> Unit =
        { Text("Download", fontSize = 13.sp) }
    val openButtonLambda: @Composable RowScope.() -> Unit = { Text("Open", fontSize = 13.sp) }
}
