/*
 * Immutable snapshot of connection and startup preferences, as built by
 * SettingsRepository.loadSettings.
 */
package org.torravik.data

data class Settings(
    val addr: String,
    val selfId: String,
    val transport: String,
    val skipTls: Boolean,
    val autoConnect: Boolean,
    val saveSettings: Boolean,
    val hasEverConnected: Boolean
)
