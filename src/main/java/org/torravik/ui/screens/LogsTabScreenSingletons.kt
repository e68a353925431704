/*
 * Fixed composables for the logs tab: a small progress spinner and two button labels, each a
 * top-level val so one instance is shared.
 */
package org.torravik.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Sized at 12 dp with a 2 dp stroke, well below the indicator's default size.
 */
val progressIndicator: @Composable () -> Unit = {
    CircularProgressIndicator(
        modifier = Modifier.size(12.dp),
        strokeWidth = 2.dp,
    )
}

val sendLogsLabel: @Composable () -> Unit = { Text("Send Logs") }

val okButtonLabel: @Composable RowScope.() -> Unit = { Text("OK") }
