package org.torravik

/** Hands the e-mail-change reply to the account handler. */
internal class StartClientOnEmailChangedAction(
    private val model: TorravikAppViewModel,
    private val error: String,
) {
    suspend operator fun invoke() {
        // Only the error string is forwarded, and it is passed on unchanged.
        model.handleEmailChangedResult(error)
    }
}
