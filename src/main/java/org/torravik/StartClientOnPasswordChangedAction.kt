package org.torravik

import android.content.Context

/** Hands the password-change reply to the account handler. */
internal class StartClientOnPasswordChangedAction(
    private val model: TorravikAppViewModel,
    private val ctx: Context,
    private val resultJson: String,
) {
    suspend operator fun invoke() {
        // The raw JSON reply is passed on unparsed for the handler.
        model.handlePasswordChangedResult(ctx, resultJson)
    }
}
