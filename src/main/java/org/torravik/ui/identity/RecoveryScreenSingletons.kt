/*
 * Holds the recovery screen's button labels, field labels and placeholders as composable lambdas
 * on one object. Callers pass these same instances into button, label and text-field slots on
 * every composition, so each value is built only once.
 */
package org.torravik.ui.identity

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Labels are fixed literals with no lookup, so changing wording means editing these values
 * directly.
 */
internal object RecoveryScreenSingletons {
    /**
     * The RowScope receiver lets these values fill slots typed RowScope.() -> Unit; the
     * receiverless ones fit plain () -> Unit slots instead.
     */
    internal val rememberEmailLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "I remember my email"
        )
    }

    internal val closeLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "Close"
        )
    }

    internal val resetPasswordLabel: @Composable () -> Unit = {
        Text(
            text = "Reset Password"
        )
    }

    /**
     * Same text as the other "Recovery phrase" value below but a distinct instance; edit both to
     * keep them matching.
     */
    internal val recoveryPhraseLabel: @Composable () -> Unit = {
        Text(
            text = "Recovery phrase"
        )
    }

    /**
     * Capitalized, unlike the registration object's lowercase "username" label.
     */
    internal val usernameLabel: @Composable () -> Unit = {
        Text(
            text = "Username"
        )
    }

    /**
     * "Try again", "Redeem", "Done", "Copy" and "Close" also exist in the registration object as
     * separate instances, so editing one leaves the other unchanged.
     */
    internal val tryAgainLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "Try again"
        )
    }

    internal val rememberRecoveryPhraseLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "I remember my recovery phrase"
        )
    }

    internal val redeemLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "Redeem"
        )
    }

    internal val doneLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "Done"
        )
    }

    /**
     * This is the second of the two matching "Recovery phrase" values described on
     * recoveryPhraseLabel.
     */
    internal val secondRecoveryPhraseLabel: @Composable () -> Unit = {
        Text(
            text = "Recovery phrase"
        )
    }

    internal val copyLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "Copy"
        )
    }

    /**
     * The same sample address is the registration object's emailPlaceholder, but the two values
     * are independent.
     */
    internal val emailPlaceholder: @Composable () -> Unit = {
        Text(
            text = "email@example.com"
        )
    }

    /**
     * The wording names both a full link and a bare token.
     */
    internal val resetLinkPlaceholder: @Composable () -> Unit = {
        Text(
            text = "Paste the reset link or token"
        )
    }
}
