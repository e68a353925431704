package org.torravik.ui.screens

import org.torravik.TorravikAppViewModel

/**
 * Removes all entries from the call history list.
 */
internal suspend fun clearCallHistory(vm: TorravikAppViewModel) {
    // A null repository makes this a silent no-op.
    vm.repository?.clearCallHistory()
}
