/*
 * Turns one relay profile JSON envelope into a typed response, using an empty string as the sign
 * of an absent request id, username or error, and using empty lists when the arrays are missing.
 */
package org.torravik.profile

import org.json.JSONObject

/**
 * One parsed relay profile envelope.
 */
data class ProfileWireResponse(
    val op: String,
    val reqId: String?,
    val username: String?,
    val notModified: Boolean,
    val profile: ProfileWireView?,
    val profiles: List<ProfileWireView> = emptyList(),
    val gone: List<String> = emptyList(),
    val avatarRev: Long,
    /** The relay's error, or null when none was reported. */
    val error: String?,
) {
    companion object {
        /**
         * Malformed JSON, or any exception thrown while building the response, yields null instead
         * of propagating.
         */
        fun parse(json: String): ProfileWireResponse? = runCatching {
            val o = JSONObject(json)
            // Missing keys take org.json's defaults: op becomes "", notModified false and
            // avatarRev 0. Non-object entries in profiles are skipped.
            ProfileWireResponse(
                op = o.optString("op"),
                reqId = o.optString("req_id").takeIf { it.isNotEmpty() },
                username = o.optString("username").takeIf { it.isNotEmpty() },
                notModified = o.optBoolean("not_modified"),
                profile = o.optJSONObject("profile")?.let(ProfileWireView::parse),
                profiles = o.optJSONArray("profiles")?.let { arr ->
                    (0 until arr.length()).mapNotNull { arr.optJSONObject(it)?.let(ProfileWireView::parse) }
                }.orEmpty(),
                gone = o.optJSONArray("gone")?.let { arr -> (0 until arr.length()).map { arr.optString(it) } }.orEmpty(),
                avatarRev = o.optLong("avatar_rev"),
                error = o.optString("error").takeIf { it.isNotEmpty() },
            )
        }.getOrNull()
    }
}
