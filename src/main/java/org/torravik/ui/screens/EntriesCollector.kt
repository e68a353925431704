/*
 * Forwards each list emitted by a flow into a produceState scope, so collecting the flow keeps
 * that state current.
 */
package org.torravik.ui.screens

import androidx.compose.runtime.ProduceStateScope

import kotlinx.coroutines.flow.FlowCollector

import org.torravik.data.model.CallHistoryEntry

internal class EntriesCollector(
    private val scope: ProduceStateScope<List<CallHistoryEntry>>,
) : FlowCollector<List<CallHistoryEntry>> {
    override suspend fun emit(value: List<CallHistoryEntry>) {
        scope.value = value
    }
}
