/*
 * Carries a new access and refresh token pair plus expiresIn.
 */
package com.torravik.sdk

data class RefreshResult(
    val accessToken: String,
    val refreshToken: String,
    val expiresIn: Int,
)
