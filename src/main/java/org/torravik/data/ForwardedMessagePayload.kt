/*
 * Wraps a forwarded message's text and origin metadata in a JSON envelope with "forward" and
 * "text" keys, and unwraps it again; bodies that are not such an envelope decode to themselves
 * with null metadata.
 */
package org.torravik.data

import org.json.JSONObject

object ForwardedMessagePayload {
    fun decode(body: String): Pair<String, ForwardedMeta?> {
        // Cheap prefilter that skips JSON parsing: a body not starting with "{" or lacking the
        // quoted key returns as is, e.g. "hi" gives ("hi", null).
        if (!body.startsWith("{") || !body.contains("\"forward\"")) return body to null
        return try {
            val obj = JSONObject(body)
            val f = obj.getJSONObject("forward")
            val meta = ForwardedMeta(
                originalMessageId = f.getString("original_message_id"),
                originalSenderId = f.getString("original_sender_id"),
                originalSenderName = f.optString("original_sender_name", "").ifBlank { null },
                batchId = f.optString("batch_id", "").ifBlank { null },
                originalTs = if (f.has("original_ts")) f.optLong("original_ts") else null,
            )
            obj.getString("text") to meta
        } catch (_: Exception) {
            body to null
        }
    }

    fun encode(text: String, meta: ForwardedMeta): String {
        val f = JSONObject()
        f.put("original_message_id", meta.originalMessageId)
        f.put("original_sender_id", meta.originalSenderId)
        meta.originalSenderName?.let { f.put("original_sender_name", it) }
        meta.batchId?.let { f.put("batch_id", it) }
        meta.originalTs?.let { f.put("original_ts", it) }
        return JSONObject().apply {
            put("forward", f)
            put("text", text)
        }.toString()
    }
}
