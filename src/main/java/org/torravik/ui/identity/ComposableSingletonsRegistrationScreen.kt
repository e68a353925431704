package org.torravik.ui.identity

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Each value is created once with the object, so every composition reuses the same lambda instance
 * instead of allocating a new one.
 */
internal object ComposableSingletons_RegistrationScreenKt {
    internal val `lambda$545899625`: @Composable RowScope.() -> Unit = {
        Text(
            text = "Close"
        )
    }

    internal val `lambda$-632299761`: @Composable () -> Unit = {
        Text(
            text = "Create Account"
        )
    }

    internal val `lambda$-1178698717`: @Composable RowScope.() -> Unit = {
        Text(
            text = "Try again"
        )
    }

    internal val `lambda$224905019`: @Composable RowScope.() -> Unit = {
        Text(
            text = "Done"
        )
    }

    internal val `lambda$498342526`: @Composable RowScope.() -> Unit = {
        Text(
            text = "Redeem"
        )
    }

    internal val `lambda$-552756529`: @Composable RowScope.() -> Unit = {
        Text(
            text = "Copy"
        )
    }

    internal val `lambda$-740142298`: @Composable () -> Unit = {
        Text(
            text = "Paste confirmation link or token"
        )
    }

    internal val `lambda$-724179631`: @Composable () -> Unit = {
        Text(
            text = "email@example.com"
        )
    }

    /**
     * Lowercase, unlike the "Username" label in the recovery screen object; keep both in step if
     * the wording should match.
     */
    internal val `lambda$-1716011672`: @Composable () -> Unit = {
        Text(
            text = "username"
        )
    }
}
