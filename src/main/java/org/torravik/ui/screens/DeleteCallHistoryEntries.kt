package org.torravik.ui.screens

import java.util.UUID

import org.torravik.TorravikAppViewModel

/**
 * Deletes the specified call history entries from the repository.
 */
internal suspend fun deleteCallHistoryEntries(ids: List<UUID>, vm: TorravikAppViewModel) {
    // Entries are deleted one at a time; an empty list or null repository does nothing.
    ids.forEach { id ->
        vm.repository?.deleteCallHistoryEntry(id)
    }
}
