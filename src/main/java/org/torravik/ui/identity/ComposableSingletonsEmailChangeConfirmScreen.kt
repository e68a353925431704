package org.torravik.ui.identity

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Each value is built once with the object and shared by every caller; the two "Close" values are
 * separate and change independently.
 */
internal object ComposableSingletons_EmailChangeConfirmScreenKt {
    internal val `lambda$-712774080`: @Composable RowScope.() -> Unit = {
        Text(
            text = "Close"
        )
    }

    internal val `lambda$-884671101`: @Composable RowScope.() -> Unit = {
        Text(
            text = "Close"
        )
    }

    internal val `lambda$-889102337`: @Composable RowScope.() -> Unit = {
        Text(
            text = "Done"
        )
    }

    internal val `lambda$-1115353443`: @Composable () -> Unit = {
        Text(
            text = "Confirm New Email"
        )
    }
}
