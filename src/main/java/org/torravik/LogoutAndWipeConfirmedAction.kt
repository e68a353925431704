package org.torravik

import kotlinx.coroutines.delay

/** After a confirmed logout, polls every 100 ms until the connection reports
 *  that it is closed. */
internal class LogoutAndWipeConfirmedAction(
    private val model: TorravikAppViewModel,
) {
    suspend operator fun invoke() {
        // Returns at once if already disconnected; otherwise waits with no timeout.
        while (model.connected) delay(100)

    }
}
