/*
 * Holds the registration screen's button labels, title and input placeholders as composable
 * lambdas on one object. The RowScope-typed values go into button content slots, and the plain
 * ones go into title, label or text-field slots.
 */
package org.torravik.ui.identity

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Each value is created once with the object, so every composition reuses the same lambda instance
 * instead of allocating a new one.
 */
internal object RegistrationScreenSingletons {
    /**
     * The text matches the Close labels in the other identity objects, but this is a separate
     * instance, so changing one leaves the others as they are.
     */
    internal val closeLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "Close"
        )
    }

    internal val createAccountLabel: @Composable () -> Unit = {
        Text(
            text = "Create Account"
        )
    }

    internal val tryAgainLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "Try again"
        )
    }

    internal val doneLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "Done"
        )
    }

    internal val redeemLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "Redeem"
        )
    }

    internal val copyLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "Copy"
        )
    }

    internal val confirmationLinkPlaceholder: @Composable () -> Unit = {
        Text(
            text = "Paste confirmation link or token"
        )
    }

    /**
     * Same sample address as the recovery object's emailPlaceholder; the two values are edited
     * separately.
     */
    internal val emailPlaceholder: @Composable () -> Unit = {
        Text(
            text = "email@example.com"
        )
    }

    /**
     * Lowercase, unlike the "Username" label in the recovery screen object; keep both in step if
     * the wording should match.
     */
    internal val usernameLabel: @Composable () -> Unit = {
        Text(
            text = "username"
        )
    }
}
