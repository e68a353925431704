// Stands in for the JNI entry points of the native library torravik_jni behind
// com.torravik.sdk.IdentityBridge: each dial is a connection to the identity service (the relay
// in Relay.kt), each operation one request on it answered by one JSON object.
package org.torravik.stubs

import java.io.IOException
import java.net.SocketTimeoutException
import org.json.JSONObject
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(className = "com.torravik.sdk.IdentityBridge")
class ShadowIdentityBridge {
    private var lastError = ""

    @Implementation fun nativeDial(payloadJson: String): Long = try {
        val payload = JSONObject(payloadJson)
        Handles.put(Wire.dial(payload.getString("addr"), payload.optInt("timeout_ms", 30_000)))
    } catch (_: SocketTimeoutException) {
        lastError = "timeout"
        0L
    } catch (_: Exception) {
        lastError = "dial_failed"
        0L
    }
    @Implementation fun nativeLastError(): String = lastError
    @Implementation fun nativeClose(handle: Long) { Handles.get<Wire>(handle)?.let { Handles.remove(handle); it.close() } }
    @Implementation fun nativeCheckUsername(handle: Long, username: String): String = request(handle, "check_username", "username" to username)
    @Implementation fun nativeSubmitEmail(handle: Long, username: String, email: String): String =
        request(handle, "submit_email", "username" to username, "email" to email)
    @Implementation fun nativeConfirmRegistration(handle: Long, token: String): String = request(handle, "confirm_registration", "token" to token)
    @Implementation fun nativeLogin(handle: Long, username: String, password: String, deviceLabel: String?): String =
        request(handle, "login", "username" to username, "password" to password, "device_label" to deviceLabel)
    @Implementation fun nativeRefresh(handle: Long, sessionId: String, refreshToken: String): String =
        request(handle, "refresh", "session_id" to sessionId, "refresh_token" to refreshToken)
    @Implementation fun nativeRecoveryStart(handle: Long, email: String): String = request(handle, "recovery_start", "email" to email)
    @Implementation fun nativeRecoveryConfirm(handle: Long, token: String, codeword: String): String =
        request(handle, "recovery_confirm", "token" to token, "codeword" to codeword)
    @Implementation fun nativeRecoveryRedeem(handle: Long, token: String): String = request(handle, "recovery_redeem", "token" to token)
    @Implementation fun nativeRecoverByCodeword(handle: Long, username: String, codeword: String): String =
        request(handle, "recover_by_codeword", "username" to username, "codeword" to codeword)
    @Implementation fun nativeConfirmEmailChange(handle: Long, token: String): String = request(handle, "confirm_email_change", "token" to token)

    private fun request(handle: Long, op: String, vararg pairs: Pair<String, Any?>): String {
        val wire = Handles.get<Wire>(handle) ?: return frame("error" to "bad_handle").toString()
        val reply = try {
            wire.send(frame("op" to op, *pairs))
            wire.read() ?: frame("error" to "connection_closed")
        } catch (_: SocketTimeoutException) {
            frame("error" to "timeout")
        } catch (_: IOException) {
            frame("error" to "network_error")
        }
        return reply.toString()
    }
}
