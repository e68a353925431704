/*
 * Carries a session id, access and refresh tokens, and expiresIn.
 */
package com.torravik.sdk

data class LoginResult(
    val sessionId: String,
    val accessToken: String,
    val refreshToken: String,
    val expiresIn: Int,
)
