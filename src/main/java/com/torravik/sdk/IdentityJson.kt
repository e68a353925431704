package com.torravik.sdk

import org.json.JSONObject

// Readers for identity-service responses. A required key that is missing or of another type
// makes the whole response a "bad_response".

internal fun requiredString(o: JSONObject, key: String): String =
    o.opt(key) as? String ?: throw IdentityException("bad_response")

internal fun requiredInt(o: JSONObject, key: String): Int =
    o.opt(key) as? Int ?: throw IdentityException("bad_response")

internal fun requiredBoolean(o: JSONObject, key: String): Boolean =
    o.opt(key) as? Boolean ?: throw IdentityException("bad_response")

/** The value when it is an integer, null when it is missing or of another type. */
internal fun optIntOrNull(o: JSONObject, key: String): Int? = o.opt(key) as? Int

internal fun loginResult(o: JSONObject): LoginResult = LoginResult(
    sessionId = requiredString(o, "session_id"),
    accessToken = requiredString(o, "access_token"),
    refreshToken = requiredString(o, "refresh_token"),
    expiresIn = requiredInt(o, "expires_in"),
)
