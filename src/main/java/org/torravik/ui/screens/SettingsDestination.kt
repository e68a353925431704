package org.torravik.ui.screens

/**
 * Detail pages reachable from Settings.
 */
private enum class SettingsDestination {
    /**
     * Private at top level, so only this file can name these destinations.
     */
    PROFILE, CONNECT, APPEARANCE, REACTIONS, PRIVACY, SOUNDS, DIAGNOSTICS, LOGS, ABOUT, PRIVACY_POLICY
}
