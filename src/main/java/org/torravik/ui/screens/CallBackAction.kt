package org.torravik.ui.screens

import org.torravik.data.model.CallHistoryEntry

internal class CallBackAction(
    private val onCallBack: (String, String) -> Unit,
    private val entry: CallHistoryEntry,
) : () -> Unit {
    /**
     * Passes peerTorravikId first and kind second to onCallBack.
     */
    override fun invoke() = onCallBack(entry.peerTorravikId, entry.kind)
}
