package org.torravik.ui.identity

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Labels are fixed literals with no lookup, so changing wording means editing these values
 * directly.
 */
internal object ComposableSingletons_RecoveryScreenKt {
    /**
     * The RowScope receiver lets these values fill slots typed RowScope.() -> Unit; the
     * receiverless ones fit plain () -> Unit slots instead.
     */
    internal val `lambda$-482121884`: @Composable RowScope.() -> Unit = {
        Text(
            text = "I remember my email"
        )
    }

    internal val `lambda$-682841459`: @Composable RowScope.() -> Unit = {
        Text(
            text = "Close"
        )
    }

    internal val `lambda$-828830157`: @Composable () -> Unit = {
        Text(
            text = "Reset Password"
        )
    }

    /**
     * Same text as the other "Recovery phrase" value below but a distinct instance; edit both to
     * keep them matching.
     */
    internal val `lambda$1358548700`: @Composable () -> Unit = {
        Text(
            text = "Recovery phrase"
        )
    }

    internal val `lambda$1385804017`: @Composable () -> Unit = {
        Text(
            text = "Username"
        )
    }

    internal val `lambda$1971195397`: @Composable RowScope.() -> Unit = {
        Text(
            text = "Try again"
        )
    }

    internal val `lambda$-1976641637`: @Composable RowScope.() -> Unit = {
        Text(
            text = "I remember my recovery phrase"
        )
    }

    internal val `lambda$-718214527`: @Composable RowScope.() -> Unit = {
        Text(
            text = "Redeem"
        )
    }

    internal val `lambda$1732473951`: @Composable RowScope.() -> Unit = {
        Text(
            text = "Done"
        )
    }

    internal val `lambda$846030329`: @Composable () -> Unit = {
        Text(
            text = "Recovery phrase"
        )
    }

    internal val `lambda$-865455629`: @Composable RowScope.() -> Unit = {
        Text(
            text = "Copy"
        )
    }

    internal val `lambda$2069161845`: @Composable () -> Unit = {
        Text(
            text = "email@example.com"
        )
    }

    internal val `lambda$-374284503`: @Composable () -> Unit = {
        Text(
            text = "Paste the reset link or token"
        )
    }
}
