/*
 * Holds two composable icon lambdas for the call control buttons, each drawing a white vector
 * icon. As object properties, each lambda is created once and the same instance is handed out on
 * every read.
 */
package org.torravik.ui.call

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import org.torravik.ui.icons.TorravikIcons

/**
 * Icon contents used by the call control panel buttons.
 */
internal object CallControlPanelSingletons {

    /**
     * Sized explicitly to 38dp, unlike the minimize icon, which keeps the Icon default size.
     */
    val hangUpIcon: @Composable () -> Unit = {
        Icon(
            imageVector = TorravikIcons.CallEnd,
            contentDescription = "Hang up",
            modifier = Modifier.size(38.dp),
            tint = Color.White
        )
    }

    val minimizeIcon: @Composable () -> Unit = {
        Icon(
            imageVector = TorravikIcons.KeyboardArrowDown,
            contentDescription = "Minimize call",
            tint = Color.White
        )
    }
}
