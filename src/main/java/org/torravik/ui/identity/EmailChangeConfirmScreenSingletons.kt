/*
 * Holds the email-change confirmation screen's labels as composable lambdas on one object. The
 * RowScope values fill button content slots, and the receiverless "Confirm New Email" value fits a
 * plain composable slot such as a title.
 */
package org.torravik.ui.identity

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Each value is built once with the object and shared by every caller; the two "Close" values are
 * separate and change independently.
 */
internal object EmailChangeConfirmScreenSingletons {
    internal val closeLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "Close"
        )
    }

    internal val secondCloseLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "Close"
        )
    }

    internal val doneLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "Done"
        )
    }

    internal val confirmNewEmailLabel: @Composable () -> Unit = {
        Text(
            text = "Confirm New Email"
        )
    }
}
