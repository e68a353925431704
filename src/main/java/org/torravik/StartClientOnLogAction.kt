/*
 * Routes one client log message into the model's debug and regular log lists.
 */
package org.torravik

internal class StartClientOnLogAction(
    private val model: TorravikAppViewModel,
    private val msg: String,
    private val level: String,
) {
    suspend operator fun invoke() {
        if (model.debugMode) model.debugLogLines.add("[${model.ts()}] DBG $msg")
        // DEBUG-level messages never reach logLines.
        if (level != "DEBUG") {
            model.logLines.add("[${level}] $msg")
        }
    }
}
