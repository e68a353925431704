/*
 * When debug mode is on, it appends a body to the debug log, tagged with its JSON type.
 */
package org.torravik

import org.json.JSONObject

/**
 * Debug envelope line mirror.
 * `DBG [svc:<type>] <json body>`.
 */
internal fun logDebugMessage(model: TorravikAppViewModel, body: String) {
    if (!model.debugMode) return
    // Non-JSON bodies get the bare svc tag, and a missing type gives svc:?.
    val tag = try {
        val type = JSONObject(body).optString("type", "?")
        "svc:$type"
    } catch (_: Exception) {
        "svc"
    }
    model.debugLogLines.add("[${model.ts()}] DBG [$tag] $body")
}
