package com.torravik.sdk

/**
 * JNI bridge to the identity service in torravik_jni. nativeDial takes a JSON payload
 * {"addr","insecure","mode","timeout_ms"} and returns a handle, 0 on failure (see nativeLastError).
 * Every operation returns one JSON object, which carries "error" (and optionally "retry_after")
 * when it failed.
 */
class IdentityBridge {

    companion object {
        /**
         * Login and registration run before any TorravikClient exists, so the bridge loads the
         * library itself.
         */
        init { System.loadLibrary("torravik_jni") }
    }

    external fun nativeDial(payloadJson: String): Long
    external fun nativeLastError(): String
    external fun nativeClose(handle: Long)
    external fun nativeCheckUsername(handle: Long, username: String): String
    external fun nativeSubmitEmail(handle: Long, username: String, email: String): String
    external fun nativeConfirmRegistration(handle: Long, token: String): String
    external fun nativeLogin(handle: Long, username: String, password: String, deviceLabel: String?): String
    external fun nativeRefresh(handle: Long, sessionId: String, refreshToken: String): String
    external fun nativeRecoveryStart(handle: Long, email: String): String
    external fun nativeRecoveryConfirm(handle: Long, token: String, codeword: String): String
    external fun nativeRecoveryRedeem(handle: Long, token: String): String
    external fun nativeRecoverByCodeword(handle: Long, username: String, codeword: String): String
    external fun nativeConfirmEmailChange(handle: Long, token: String): String
}
