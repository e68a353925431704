package org.torravik.ui.screens

import org.torravik.TorravikAppViewModel

/**
 * Marks all call history entries as seen.
 */
internal suspend fun markAllCallHistorySeen(vm: TorravikAppViewModel) {
    // When repository is null this does nothing and returns normally.
    vm.repository?.markAllCallHistorySeen()
}
