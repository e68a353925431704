package com.torravik.sdk

/**
 * An identity-service failure. [code] is the server's error code (or a local one such as
 * "bad_response" or "dial_failed") and is also the message; [retryAfter] is in seconds.
 */
class IdentityException(
    val code: String,
    retryAfterSeconds: Int? = null,
) : Exception(code) {
    val retryAfter: Int? = retryAfterSeconds
}
