package org.torravik.ui.screens

/**
 * Detail pages reachable from Settings.
 */
internal enum class SettingsDestination {
    PROFILE, CONNECT, APPEARANCE, REACTIONS, PRIVACY, SOUNDS, DIAGNOSTICS, LOGS, ABOUT, PRIVACY_POLICY
}
