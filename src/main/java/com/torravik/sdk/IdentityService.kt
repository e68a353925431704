/*
 * Turns calls into a native identity bridge into suspend functions for checking usernames,
 * registering, logging in, refreshing tokens, recovering accounts and confirming email changes.
 * Every public method goes through request, which switches to the IO dispatcher, dials a new
 * native handle from the connection settings, runs one bridge call with it, closes it and decodes
 * the reply as JSON. decode throws IdentityException when the reply is unparseable or carries an
 * "error" key. The caller then reads fields through requiredString and similar helpers. No handle
 * outlives a call, so the methods share no connection state.
 */
package com.torravik.sdk

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

class IdentityService(
    private val connection: IdentityConnection,
) {
    private val bridge = IdentityBridge()

    suspend fun checkUsername(username: String): Boolean {
        val response = request { handle -> bridge.nativeCheckUsername(handle, username) }
        // The "not_allowed" and "reserved" reasons are checked before "available" is read, so they
        // throw even if "available" is present; any other or missing reason falls through to the
        // availability check.
        when (response.optString("reason")) {
            "not_allowed" -> throw IdentityException("username_not_allowed")
            "reserved" -> throw IdentityException("username_reserved")
        }
        return requiredBoolean(response, "available")
    }

    suspend fun submitEmail(username: String, email: String) {
        // Uses a fixed 75-second timeout instead of connection.timeoutMs.
        val response = request(75_000L) { handle -> bridge.nativeSubmitEmail(handle, username, email) }
        // A reply with no "error" key still fails unless its status is exactly
        // "confirmation_sent".
        if (response.optString("status") != "confirmation_sent") {
            throw IdentityException("bad_response")
        }
    }

    suspend fun confirmRegistration(token: String): RegistrationResult {
        val response = request { handle -> bridge.nativeConfirmRegistration(handle, token) }
        // Each of the six fields is read by key, so a reply missing any one of them fails before a
        // result is built.
        return RegistrationResult(
            username = requiredString(response, "username"),
            password = requiredString(response, "password"),
            codeword = requiredString(response, "codeword"),
            sessionId = requiredString(response, "session_id"),
            accessToken = requiredString(response, "access_token"),
            refreshToken = requiredString(response, "refresh_token"),
        )
    }

    suspend fun login(username: String, password: String, deviceLabel: String?): LoginResult {
        val response = request { handle -> bridge.nativeLogin(handle, username, password, deviceLabel) }
        return loginResult(response)
    }

    suspend fun refresh(sessionId: String, refreshToken: String): RefreshResult {
        val response = request { handle -> bridge.nativeRefresh(handle, sessionId, refreshToken) }
        return RefreshResult(
            accessToken = requiredString(response, "access_token"),
            refreshToken = requiredString(response, "refresh_token"),
            expiresIn = requiredInt(response, "expires_in"),
        )
    }

    suspend fun startRecovery(email: String): RecoveryStartResult {
        val response = request { handle -> bridge.nativeRecoveryStart(handle, email) }
        return RecoveryStartResult(
            recoveryToken = requiredString(response, "recovery_token"),
            maskedHint = response.optString("masked_hint"),
        )
    }

    suspend fun confirmRecovery(token: String, codeword: String) {
        val response = request { handle -> bridge.nativeRecoveryConfirm(handle, token, codeword) }
        if (response.optString("status") != "recovery_link_sent") {
            throw IdentityException("bad_response")
        }
    }

    suspend fun recoveryRedeem(token: String): RegistrationResult {
        val response = request { handle -> bridge.nativeRecoveryRedeem(handle, token) }
        return RegistrationResult(
            username = requiredString(response, "username"),
            password = requiredString(response, "password"),
            codeword = requiredString(response, "codeword"),
            sessionId = requiredString(response, "session_id"),
            accessToken = requiredString(response, "access_token"),
            refreshToken = requiredString(response, "refresh_token"),
        )
    }

    suspend fun recoverByCodeword(username: String, codeword: String): RegistrationResult {
        val response = request { handle -> bridge.nativeRecoverByCodeword(handle, username, codeword) }
        return RegistrationResult(
            username = requiredString(response, "username"),
            password = requiredString(response, "password"),
            codeword = requiredString(response, "codeword"),
            sessionId = requiredString(response, "session_id"),
            accessToken = requiredString(response, "access_token"),
            refreshToken = requiredString(response, "refresh_token"),
        )
    }

    /**
     * Returns the decoded reply as it is, with no field checks, so callers read its keys
     * themselves.
     */
    suspend fun confirmEmailChange(token: String): JSONObject {
        return request { handle -> bridge.nativeConfirmEmailChange(handle, token) }
    }

    /**
     * The default timeout is read from connection.timeoutMs on each call. The lambda receives the
     * native handle and must return the bridge's raw reply string.
     */
    private suspend fun request(
        timeoutMs: Long = connection.timeoutMs,
        operation: (Long) -> String,
    ): JSONObject = withContext(Dispatchers.IO) {
        val payload = JSONObject()
            .put("addr", connection.addr)
            .put("insecure", connection.insecure)
            .put("mode", connection.mode)
            .put("timeout_ms", timeoutMs)

        val handle = bridge.nativeDial(payload.toString())
        // A zero handle means the dial failed. The bridge's last error becomes the exception code,
        // with "dial_failed" used when that error is blank.
        if (handle == 0L) {
            throw IdentityException(bridge.nativeLastError().ifBlank { "dial_failed" })
        }

        try {
            decode(operation(handle))
        } finally {
            bridge.nativeClose(handle)
        }
    }

    private fun decode(raw: String): JSONObject {
        val response =
            try {
                JSONObject(raw)
            } catch (_: Exception) {
                throw IdentityException("bad_response")
            }

        // An "error" key takes precedence over any other fields in the reply. Its value becomes
        // the exception code, falling back to "unknown_error", and "retry_after" is passed along
        // when it can be read as an int.
        if (response.has("error")) {
            throw IdentityException(
                code = response.optString("error", "unknown_error"),
                retryAfterSeconds = optIntOrNull(response, "retry_after"),
            )
        }

        return response
    }
}
