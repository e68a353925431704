/*
 * Persists the EXPIRED state for one file through the optional repository.
 */
package org.torravik

internal class FileExpiredUpdate(
    private val viewModel: TorravikAppViewModel,
    private val realFileId: String
) {
    fun execute() {
        viewModel.repository?.updateFileState(realFileId, "EXPIRED")
    }
}
