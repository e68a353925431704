/*
 * Pairs a recovery token with a masked hint, both plain strings.
 */
package com.torravik.sdk

data class RecoveryStartResult(
    val recoveryToken: String,
    val maskedHint: String,
)
