package org.torravik.data

// Master vibration switch state
enum class VibrationMasterState {
    ON, OFF, PARTIAL
}
