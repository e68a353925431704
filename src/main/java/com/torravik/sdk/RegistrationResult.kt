/*
 * Carries a username, password, codeword, session id and both tokens together.
 */
package com.torravik.sdk

data class RegistrationResult(
    val username: String,
    val password: String,
    val codeword: String,
    val sessionId: String,
    val accessToken: String,
    val refreshToken: String,
)
